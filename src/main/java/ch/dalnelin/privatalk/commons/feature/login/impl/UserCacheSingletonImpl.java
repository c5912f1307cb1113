/*
 * Enum singleton that exposes one process-wide UserCache by delegating every call to a
 * UserCacheImpl created on first use. Because that constructor reads the persisted user, storage
 * is not touched until a method here is first called.
 */
package ch.dalnelin.privatalk.commons.feature.login.impl;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.login.UserCache;

import io.reactivex.rxjava3.core.Maybe;

public enum UserCacheSingletonImpl implements UserCache {

    INSTANCE;

    private UserCacheImpl userCache;

    /**
     * The constructor is empty, so nothing is loaded when the enum constant is initialised.
     */
    UserCacheSingletonImpl() {
    }

    /**
     * Used by get; it returns null when no user is cached.
     */
    private User getUser() {

        return getUserCache().get();
    }

    /**
     * synchronized ensures the UserCacheImpl is created at most once, even when several threads
     * make the first call together; later calls return that same instance.
     */
    private synchronized UserCache getUserCache() {

        if (userCache == null) {

            this.userCache = new UserCacheImpl();
        }

        return userCache;
    }

    @Override
    public Maybe<Void> delete() {

        return getUserCache().delete();
    }

    @Nullable
    @Override
    public User get() {
        return getUser();
    }

    @Override
    public void put(User user) {

        getUserCache().put(user);
    }

    /**
     * These setters go through UserCacheImpl, which updates the cached User and persists it.
     */
    @Override
    public void updateEmail(String email) {

        getUserCache().updateEmail(email);
    }

    @Override
    public void updateMessageLifeTime(long messageLifeTime) {

        getUserCache().updateMessageLifeTime(messageLifeTime);
    }

    @Override
    public void updateName(String name) {

        getUserCache().updateName(name);
    }

    @Override
    public void updatePresence(PRESENCE presence) {

        // Like the other updates, presence goes through UserCacheImpl, which also persists it.
        getUserCache().updatePresence(presence);
    }

    @Override
    public void updateProfileImageURLs(String img128, String img256, String img512) {

        getUserCache().updateProfileImageURLs(img128, img256, img512);
    }

    @Override
    public void updateSurname(String surname) {

        getUserCache().updateSurname(surname);
    }
}
