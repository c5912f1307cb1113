/*
 * Holds the current User in memory and persists it in Storage under the key "user". The
 * constructor loads a persisted user once; get reads only the field, while put and the update
 * methods change it at once and queue a write on Executor.MAIN. delete drops the user and queues
 * removal of the key. EnvironmentHelper's cached environment is set from the user's email on put
 * and cleared on delete.
 */
package ch.dalnelin.privatalk.commons.feature.login.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.EnvironmentHelper;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.login.UserCache;

import com.dalrovia.commons.data.Storage;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import io.reactivex.rxjava3.core.Maybe;

public class UserCacheImpl implements UserCache {

    @Nullable
    private User user;

    private final String key;

    public UserCacheImpl() {

        this.key = "user";

        try {

            // Any exception thrown while loading or casting is logged and leaves user null, so the
            // cache starts empty instead of failing construction.
            this.user = (User) Storage.INSTANCE.get(key, "UserCacheImpl.defaultConstructor");

        } catch (Exception e) {

            Console.error(e);
        }

        if (this.user == null) {

            Console.warning("No persisted user found");

        } else {

            Console.info("Persisted user found");

            if (this.user.getUsername() == null || this.user.getPassword() == null) {

                Console.warning("User credentials not loaded, attempting to restore from secure storage");
            }
        }
    }

    private void save() {

        // The lambda reads the user field when it runs on Executor.MAIN, not at the moment save is
        // called.
        Runnable r = () -> Storage.INSTANCE.put(key, user);

        Executor.MAIN.execute(r);
    }

    @Override
    public Maybe<Void> delete() {

        if (user != null) {

            // clearCredentials runs on the old instance before the reference is dropped, so it
            // also affects any caller still holding that object.
            user.clearCredentials();
        }

        EnvironmentHelper.clearCachedEnvironment();

        user = null;

        Runnable r = () -> Storage.INSTANCE.delete(key);

        Executor.MAIN.execute(r);

        // Returns an empty Maybe at once; the queued storage deletion may not have run yet.
        return Maybe.empty();
    }

    @Nullable
    @Override
    public User get() {
        return user;
    }

    @Override
    public void put(@NonNull User user) {

        Console.log("Persisting user :: messageLifeTime = " + user.getMessageLifeTime());

        this.user = user;

        if (user.getEmail() != null) {

            EnvironmentHelper.setCachedEnvironment(user.getEmail());
        }

        save();
    }

    @Override
    public void updateEmail(String email) {

        // Each update method does nothing when no user is cached; otherwise it changes one field
        // and saves the whole user.
        if (user != null) {

            user.setEmail(email);

            save();
        }
    }

    @Override
    public void updateMessageLifeTime(long messageLifeTime) {

        if (user != null) {

            user.setMessageLifeTime(messageLifeTime);

            save();
        }
    }

    @Override
    public void updateName(String name) {

        if (user != null) {

            user.setFirstName(name);

            save();
        }
    }

    @Override
    public void updatePresence(PRESENCE presence) {

        if (user != null) {

            user.setPresence(presence.toString());

            save();
        }
    }

    @Override
    public void updateProfileImageURLs(String img128, String img256, String img512) {

        if (user != null) {

            user.setImg128(img128);
            user.setImg256(img256);
            user.setImg512(img512);

            save();
        }
    }

    @Override
    public void updateSurname(String surname) {

        if (user != null) {

            user.setLastName(surname);

            save();
        }
    }
}
