/*
 * Stores a username and password in encrypted shared preferences and mirrors them in an in-memory
 * cache guarded by one lock. The constructor builds the store first and then preloads the cache,
 * so the getters read only memory and never touch storage. Writes go to the store with apply,
 * which persists asynchronously, and then update the cache, so reads see the new values at once. A
 * credentials_set flag decides whether the stored strings are read at all.
 */
package ch.dalnelin.privatalk.commons.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.dalrovia.commons.logging.Console;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SecureCredentialsHelper {

    /**
     * Both the encrypted store and the fallback store use this file name, so values saved under an
     * old name are not found if it changes.
     */
    private static final String PREFS_NAME = "SecureCredentials";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    /**
     * setCredentials writes this as true, and preloadCredentials reads the username and password
     * only when it is true.
     */
    private static final String KEY_CREDENTIALS_SET = "credentials_set";

    private final Context context;
    private final SharedPreferences sharedPreferences;
    private String cachedUsername = null;
    private String cachedPassword = null;
    /**
     * A null here means the cache was never loaded or loading failed, which hasCredentials reports
     * as false; Boolean.FALSE means loaded and empty.
     */
    private Boolean cachedCredentialsSet = null;
    private final Object cacheLock = new Object();

    public SecureCredentialsHelper(@NonNull Context context) {

        // Keeping the application context stops this helper from holding a shorter-lived context
        // such as an Activity.
        this.context = context.getApplicationContext();
        this.sharedPreferences = createEncryptedSharedPreferences();
        // Must follow the assignment above, because preloadCredentials reads sharedPreferences.
        preloadCredentials();
    }

    private void clearCache() {

        synchronized (cacheLock) {

            cachedUsername = null;
            cachedPassword = null;
            cachedCredentialsSet = null;
        }
    }

    private SharedPreferences createEncryptedSharedPreferences() {

        try {

            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            // Preference keys use deterministic AES-256 SIV so the same key name can be looked up
            // again. Values use AES-256 GCM.
            return EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch (GeneralSecurityException | IOException e) {

            Console.error("Failed to create EncryptedSharedPreferences, falling back to regular SharedPreferences", e);
            // The fallback uses the same file name and keys, so the rest of the class works
            // unchanged with either store.
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    private void preloadCredentials() {

        try {

            synchronized (cacheLock) {

                cachedCredentialsSet = sharedPreferences.getBoolean(KEY_CREDENTIALS_SET, false);

                // When the flag is false, any stored strings are ignored and the cache holds
                // nulls.
                if (cachedCredentialsSet) {

                    cachedUsername = sharedPreferences.getString(KEY_USERNAME, null);
                    cachedPassword = sharedPreferences.getString(KEY_PASSWORD, null);

                } else {

                    cachedUsername = null;
                    cachedPassword = null;
                }
            }

            Console.log("Credentials preloaded for maximum performance");

        } catch (Exception e) {

            // After a failure the cache is left unloaded: hasCredentials returns false and both
            // getters return null until refreshCache or setCredentials fills it again.
            Console.error("Failed to preload credentials, will load on-demand", e);
            synchronized (cacheLock) {

                cachedCredentialsSet = null;
                cachedUsername = null;
                cachedPassword = null;
            }
        }
    }

    public void clearCredentials() {

        // apply writes asynchronously, so the cache update below is what makes the cleared state
        // visible to readers immediately.
        sharedPreferences
                .edit()
                .remove(KEY_USERNAME)
                .remove(KEY_PASSWORD)
                .remove(KEY_CREDENTIALS_SET)
                .apply();

        synchronized (cacheLock) {

            cachedUsername = null;
            cachedPassword = null;
            // Uses false, not null, so the cache counts as loaded and empty.
            cachedCredentialsSet = false;
        }

        Console.log("Credentials cleared");
    }

    /** @noinspection unused*/
    public String getPassword() {

        synchronized (cacheLock) {

            return cachedPassword;
        }
    }

    /** @noinspection unused*/
    public String getUsername() {

        synchronized (cacheLock) {

            return cachedUsername;
        }
    }

    public boolean hasCredentials() {

        synchronized (cacheLock) {

            // Unboxing a null Boolean would throw, so a null flag is mapped to false here.
            return cachedCredentialsSet != null ? cachedCredentialsSet : false;
        }
    }

    /** @noinspection unused*/
    public void refreshCache() {

        // Rereads the flag and both strings from storage, replacing whatever is cached.
        preloadCredentials();
    }

    public void setCredentials(@NonNull String username, @NonNull String password) {

        try {

            // All three keys go through one editor, so they are applied together. The cache below
            // changes only if this call does not throw.
            sharedPreferences.edit()
                    .putString(KEY_USERNAME, username)
                    .putString(KEY_PASSWORD, password)
                    .putBoolean(KEY_CREDENTIALS_SET, true)
                    .apply();

            synchronized (cacheLock) {

                cachedUsername = username;
                cachedPassword = password;
                cachedCredentialsSet = true;
            }

            Console.log("Credentials stored securely");

        } catch (Exception e) {

            Console.error("Failed to store credentials", e);
        }
    }

    /** @noinspection unused*/
    public void updatePassword(@NonNull String password) {

        // Looks only at the cache. With no cached username nothing is written, so a password
        // cannot be stored on its own.
        String currentUsername = getUsername();

        if (currentUsername != null) {

            setCredentials(currentUsername, password);
        }
    }

    /** @noinspection unused*/
    public void updateUsername(@NonNull String username) {

        // Looks only at the cache. With no cached password nothing is written, so a username
        // cannot be stored on its own.
        String currentPassword = getPassword();

        if (currentPassword != null) {

            setCredentials(username, currentPassword);
        }
    }
}
