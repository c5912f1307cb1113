/*
 * Implements user lookup and logout on top of a RestApiExecutor owned by each instance and the
 * shared UserCacheSingletonImpl. Login and both logouts first set the retry count on the
 * executor's strategy when it is a RetryExecutionStrategy, then run an ApiOperation tagged with
 * the caller's request code and report through the ApiCallback. IllegalArgumentException and
 * IllegalStateException thrown while starting a call are logged and passed to callback.onFailure;
 * offline mode skips the network and uses an OfflineUser.
 */
package ch.dalnelin.privatalk.commons.feature.login.impl;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.OfflineUser;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.login.LoginCredentials;
import ch.dalnelin.privatalk.commons.feature.login.UserCache;
import ch.dalnelin.privatalk.commons.feature.login.UserRepository;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiFunction;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.RestApiExecutor;
import ch.dalnelin.privatalk.commons.rest.executor.functions.login.LogoutDevicesData;
import ch.dalnelin.privatalk.commons.rest.executor.strategy.RestApiExecutionStrategy;
import ch.dalnelin.privatalk.commons.rest.executor.strategy.RetryExecutionStrategy;
import ch.dalnelin.privatalk.commons.util.Util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.logging.Console;

import java.util.UUID;

public class UserRepositoryImpl implements UserRepository {

    private final RestApiExecutor executor;

    public UserRepositoryImpl() {

        this.executor = new RestApiExecutor();
    }

    @Override
    public void deleteUser(ApiCallback callback, UUID requestCode) {

        // With no cached user, this method returns without calling the callback at all.
        User cached = getCache().get();

        if (cached != null) {

            try {

                RestApiExecutionStrategy strategy = executor.getExecutionStrategy();

                // Logout calls set DEFAULT_MAX_RETRIES_COUNT and login sets NO_RETRIES_COUNT; each
                // method sets its count before executing.
                if (strategy instanceof RetryExecutionStrategy) {

                    int retries = RetryExecutionStrategy.DEFAULT_MAX_RETRIES_COUNT;
                    ((RetryExecutionStrategy) strategy).setMaxRetries(retries);
                }

                ApiOperation operation = new ApiOperation(requestCode, ApiFunction.LOGOUT);
                // The logout request is keyed by the cached user's SIP username, and
                // ApiFunction.LOGOUT selects the operation.
                executor.execute(operation, cached.getSipUsername(), callback);

            } catch (IllegalArgumentException | IllegalStateException e) {

                Console.error(e);

                callback.onFailure(e);
            }
        }
    }

    @Override
    public void getUser(String username, String password, ApiCallback callback, UUID requestCode, boolean offline) {

        // Offline mode answers synchronously with a new OfflineUser and ignores the username,
        // password and request code.
        if (offline) {

            callback.onSuccess(new OfflineUser());

        } else {

            try {

                RestApiExecutionStrategy strategy = executor.getExecutionStrategy();

                if (strategy instanceof RetryExecutionStrategy) {

                    int retries = RetryExecutionStrategy.NO_RETRIES_COUNT;
                    ((RetryExecutionStrategy) strategy).setMaxRetries(retries);
                }

                // The wrapper forwards onFailure and onSuccess unchanged to the caller's callback,
                // so results arrive exactly as they would through callback itself.
                ApiCallback wrapper = new ApiCallback() {

                    @Override
                    public void onFailure(@NonNull Throwable throwable) {

                        callback.onFailure(throwable);
                    }

                    @Override
                    public <RES> void onSuccess(RES response) {

                        callback.onSuccess(response);
                    }
                };

                ApiOperation operation = new ApiOperation(requestCode, ApiFunction.LOGIN);
                // The username and password are wrapped in LoginCredentials and handed to the
                // executor under ApiFunction.LOGIN.
                executor.execute(operation, new LoginCredentials(username, password), wrapper);

            } catch (IllegalArgumentException | IllegalStateException e) {

                Console.error(e);

                callback.onFailure(e);
            }
        }
    }

    @Override
    public User getUser(boolean offline) {

        // Synchronous variant: offline mode yields a new OfflineUser on each call; otherwise it
        // returns the cached user, which may be null.
        User output = null;

        if (offline) {

            output = new OfflineUser();

        } else {

            output = getCache().get();
        }

        return output;
    }

    @Override
    public void deleteUser(boolean everywhere, ApiCallback callback, UUID requestCode) {

        User user = getCache().get();

        // Unlike the single-device deleteUser, a missing cached user is reported here: the
        // IllegalArgumentException is recorded in Crashlytics and passed to onFailure.
        if (user == null) {

            IllegalArgumentException e = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(e);

            callback.onFailure(e);

        } else {

            try {

                // The application context is needed only to read the device id, which is sent with
                // the SIP username and the everywhere flag in LogoutDevicesData.
                BaseApplication context = ContextProviderImpl.INSTANCE.getContext();

                RestApiExecutionStrategy strategy = executor.getExecutionStrategy();

                if (strategy instanceof RetryExecutionStrategy) {

                    int retries = RetryExecutionStrategy.DEFAULT_MAX_RETRIES_COUNT;
                    ((RetryExecutionStrategy) strategy).setMaxRetries(retries);
                }

                ApiOperation operation = new ApiOperation(requestCode, ApiFunction.LOGOUT_DEVICES);
                LogoutDevicesData data = new LogoutDevicesData(user.getSipUsername(), Util.getDeviceId(context), everywhere);
                executor.execute(operation, data, callback);

            } catch (IllegalArgumentException | IllegalStateException e) {

                Console.error(e);

                callback.onFailure(e);
            }
        }
    }

    /**
     * Always returns the enum singleton, so every repository instance reads the same cached user.
     */
    private UserCache getCache() {

        return UserCacheSingletonImpl.INSTANCE;
    }
}
