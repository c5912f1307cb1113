/*
 * Runs the login REST call for a LoginCredentials and reports the outcome to an ApiCallback.
 * execute checks the input type, and once subscribe accepts the callback, login enqueues the call.
 * The response is handled through Executor.MAIN. On success the user is completed, and the cached
 * environment, user cache and access token are updated. On failure the code either falls back to
 * the cached user when offline, or clears the cache and reports an error. doNotifySubscribers
 * turns each outcome into onSuccess with a User or into onFailure.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.login;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.EnvironmentHelper;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.login.LoginCredentials;
import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;
import ch.dalnelin.privatalk.commons.rest.exception.ForbiddenAccessException;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiFunction;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginApiExecutor extends RestApiFunctionExecution {

    public LoginApiExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {
        super(callbacks);
    }

    /**
     * An exception is always reported before data is looked at. When the offline fallback finds no
     * cached user, data is null and fails the instanceof check, so the callback gets an
     * IllegalArgumentException instead of a success.
     */
    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object data, Exception exception, ApiCallback callback) {

        if (exception != null) {

            callback.onFailure(exception);

            return;
        }

        if (data instanceof User) {

            callback.onSuccess((User) data);

            return;
        }

        String alerted = String.format("%s data was expected for '%s' function",
                User.class.getSimpleName(), ApiFunction.LOGIN);

        callback.onFailure(new IllegalArgumentException(alerted));
    }

    @Override
    public <D> void execute(ApiOperation operation, D data, ApiCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        // Null data also fails instanceof, and data.getClass() then throws NullPointerException
        // rather than IllegalArgumentException.
        if (!(data instanceof LoginCredentials)) {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        LoginCredentials credentials = (LoginCredentials) data;

        // The request is only sent when subscribe accepts the callback; otherwise this method
        // returns without calling the callback.
        if (subscribe(operation, callback)) {

            login(operation, callback, credentials);
        }
    }

    protected void login(ApiOperation operation, ApiCallback callback, LoginCredentials credentials) {

        Console.debug("REST API :: TO EXECUTE :: LOGIN");

        getApi().login(credentials.getUsername(), credentials.getPassword()).enqueue(new Callback<User>() {

            @Override
            public void onResponse(@NonNull Call<User> call, @NonNull Response<User> response) {

                // Response handling is handed to Executor.MAIN; the transport failure path below
                // runs without this hand-off.
                Executor.MAIN.execute(() -> {

                    User user;
                    Exception retry;

                    long code = response.code();

                    // A successful status with an empty body is treated as a failure.
                    if (response.isSuccessful() && response.body() != null) {

                        retry = null;
                        user = response.body();

                        // The returned user is filled in with the credentials that were sent, so
                        // the cached copy carries them.
                        user.setUsername(credentials.getUsername());
                        user.setPassword(credentials.getPassword());

                        EnvironmentHelper.setCachedEnvironment(user.getEmail());

                        // Cache and access token are set before subscribers are notified, so a
                        // callback that starts another request already finds the new token in
                        // RequestData.
                        getCache().put(user);
                        RequestData.setAccessToken(user.getAccess());

                        notifySubscribers(operation, user, null, callback);

                    } else {

                        user = null;
                        retry = new Exception("Error logging in");

                        // Worked cases: online with 403 or 400 gives ForbiddenAccessException;
                        // online with 500 keeps the generic Exception. In both cases the cache is
                        // deleted.
                        if (code == HttpURLConnection.HTTP_FORBIDDEN

                                || code == HttpURLConnection.HTTP_BAD_REQUEST) {

                            retry = new ForbiddenAccessException();
                        }

                        // When offline, the error is dropped and the cached user is reported with
                        // no exception attached.
                        if (NetworkUtil.isOffline()) {

                            user = getCache().get();

                            notifySubscribers(operation, user, null, callback);

                        } else {

                            Console.error(retry);

                            getCache().delete();

                            notifySubscribers(operation, null, retry, callback);
                        }
                    }

                    // Runs after notification in every branch of the response path, with false as
                    // its second argument.
                    responseHandler.handleResponse(response, false);
                });
            }

            @Override
            public void onFailure(@NonNull Call<User> call, @NonNull Throwable throwable) {

                // Same offline fallback as the response path. Online, the throwable is only logged
                // and subscribers get a generic exception.
                if (NetworkUtil.isOffline()) {

                    User user = getCache().get();

                    notifySubscribers(operation, user, null, callback);

                } else {

                    Console.error(throwable);

                    getCache().delete();

                    Exception retry = new Exception("API call execution failed");

                    notifySubscribers(operation, null, retry, callback);
                }
            }
        });
    }
}
