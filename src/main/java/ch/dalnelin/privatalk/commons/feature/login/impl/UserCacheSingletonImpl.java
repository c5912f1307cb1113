package ch.dalnelin.privatalk.commons.feature.login.impl;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.login.UserCache;

import io.reactivex.rxjava3.core.Maybe;

/**
 * Enum singleton wrapping one lazily created UserCacheImpl.
 */
public enum UserCacheSingletonImpl implements UserCache {

    INSTANCE;

    private UserCacheImpl userCache;

    UserCacheSingletonImpl() {
    }

    private User getUser() {

        return getUserCache().get();
    }

    /**
     * Synchronized so the storage read in the UserCacheImpl constructor happens only once, even
     * with concurrent first calls.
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
     * These setters change the in-memory User only and do not go through UserCacheImpl's save().
     * They need a cached user: with none, getUser() returns null and they throw
     * NullPointerException.
     */
    @Override
    public void updateEmail(String email) {

        getUser().setEmail(email);
    }

    @Override
    public void updateMessageLifeTime(long messageLifeTime) {

        getUser().setMessageLifeTime(messageLifeTime);
    }

    @Override
    public void updateName(String name) {

        getUser().setFirstName(name);
    }

    @Override
    public void updatePresence(PRESENCE presence) {

        // Unlike the other updates, presence goes through UserCacheImpl, which also persists it.
        getUserCache().updatePresence(presence);
    }

    @Override
    public void updateProfileImageURLs(String img128, String img256, String img512) {

        getUser().setImg128(img128);
        getUser().setImg256(img256);
        getUser().setImg512(img512);
    }

    @Override
    public void updateSurname(String surname) {

        getUser().setLastName(surname);
    }
}
