/*
 * Resolves an environment name, preferring the current user's email and then the username, and
 * caches it in memory and in SharedPreferences. Lookup order: memory, cached user email, cached
 * username, preferences, secure credentials, memory again, then "default". "default" marks "none"
 * and is never stored. Preferences and the credentials helper are created lazily by
 * ensureInitialized, with double-checked locking on initLock.
 */
package ch.dalnelin.privatalk.commons.data;

import android.content.Context;
import android.content.SharedPreferences;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;

import com.dalrovia.commons.logging.Console;

public class EnvironmentHelper {

    /**
     * Volatile for the double-checked locking; a non-null sharedPreferences means initialization
     * succeeded.
     */
    private static volatile SharedPreferences sharedPreferences;
    private static volatile String cachedEnvironment;
    private static volatile SecureCredentialsHelper credentialsHelper;
    private static final String PREFS_NAME = "EnvironmentPrefs";
    private static final String KEY_CACHED_ENVIRONMENT = "cached_environment";
    private static final Object initLock = new Object();

    /**
     * Clears memory and preferences but not the secure credentials, so the next getEnvironment can
     * still find the username there.
     */
    public static void clearCachedEnvironment() {

        ensureInitialized();

        cachedEnvironment = null;

        if (sharedPreferences != null) {

            sharedPreferences.edit().remove(KEY_CACHED_ENVIRONMENT).apply();
        }
    }

    /**
     * When the context is null or setup throws, sharedPreferences stays null and the next call
     * tries again. If only SecureCredentialsHelper fails, preferences are already set, so the
     * helper stays null and no retry happens. Setup also loads any stored value into memory.
     */
    private static void ensureInitialized() {

        if (sharedPreferences == null) {

            synchronized (initLock) {

                if (sharedPreferences == null) {

                    try {

                        ContextProviderImpl contextProvider = ContextProviderImpl.INSTANCE;
                        Context context = contextProvider.getContext();

                        if (context != null) {

                            sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                            String stored = sharedPreferences.getString(KEY_CACHED_ENVIRONMENT, null);

                            if (stored != null) {

                                cachedEnvironment = stored;

                                Console.log("EnvironmentHelper: Loaded cached environment: " + cachedEnvironment);
                            }

                            credentialsHelper = new SecureCredentialsHelper(context);
                        }

                    } catch (Exception e) {

                        Console.error("Failed to initialize EnvironmentHelper", e);
                    }
                }
            }
        }
    }

    public static String getEnvironment() {

        if (cachedEnvironment != null && !cachedEnvironment.equals("default")) {

            return cachedEnvironment;
        }

        UserCacheSingletonImpl singleton = UserCacheSingletonImpl.INSTANCE;
        User user = singleton.get();

        if (user != null) {

            String userEmail = user.getEmail();

            if (userEmail != null && !userEmail.isEmpty()) {

                setCachedEnvironment(userEmail);

                return userEmail;
            }

            String userName = user.getUsername();

            if (userName != null && !userName.isEmpty()) {

                setCachedEnvironment(userName);

                return userName;
            }
        }

        ensureInitialized();

        if (sharedPreferences != null) {

            String cached = sharedPreferences.getString(KEY_CACHED_ENVIRONMENT, null);

            if (cached != null && !cached.isEmpty() && !cached.equals("default")) {

                cachedEnvironment = cached;

                return cached;
            }
        }

        if (credentialsHelper != null) {

            try {

                String stored = credentialsHelper.getUsername();

                if (stored != null && !stored.isEmpty()) {

                    Console.log("EnvironmentHelper: Retrieved environment from secure storage: " + stored);

                    setCachedEnvironment(stored);

                    return stored;
                }

            } catch (Exception e) {

                Console.error("Failed to get environment from secure storage", e);
            }
        }

        // Covers a value written by another thread after the first check.
        if (cachedEnvironment != null && !cachedEnvironment.equals("default")) {

            Console.warning("EnvironmentHelper: Using previously cached environment: " + cachedEnvironment);

            return cachedEnvironment;
        }

        Console.warning("EnvironmentHelper: No environment available, using default");

        return "default";
    }

    /**
     * Ignores null and "default" so the sentinel never reaches storage; apply writes to disk
     * asynchronously.
     */
    public static void setCachedEnvironment(String environment) {

        if (environment != null && !environment.equals("default")) {

            ensureInitialized();

            cachedEnvironment = environment;

            if (sharedPreferences != null) {

                sharedPreferences.edit().putString(KEY_CACHED_ENVIRONMENT, environment).apply();
            }
        }
    }
}
