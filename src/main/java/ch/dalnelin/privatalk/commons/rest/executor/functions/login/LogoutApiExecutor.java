/*
 * Sends a logout for a sip string and reports a Boolean outcome. execute checks the input, and
 * after subscribe accepts the callback, logout enqueues the call with the callback built by
 * getEnqueueCallback, which subclasses reuse. A successful response deletes the cached user when
 * deleteUserOnLogout is set and reports true. Other outcomes report false or an error.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.login;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;

import com.dalrovia.commons.logging.Console;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogoutApiExecutor extends RestApiFunctionExecution {

    /**
     * Read by the enqueue callback when a successful response arrives, not when the callback is
     * built; LogoutDevicesApiExecutor overwrites it before each call.
     */
    protected boolean deleteUserOnLogout = true;

    public LogoutApiExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    /**
     * Unlike the login executor, errors are logged here before onFailure is called.
     */
    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object data, Exception exception, ApiCallback callback) {

        if (exception != null) {

            Console.error(exception);

            callback.onFailure(exception);

            return;
        }

        if (data instanceof Boolean) {

            callback.onSuccess((Boolean) data);

            return;
        }

        String alerted = String.format(

                "%s data was expected for '%s' function",
                Boolean.class.getSimpleName(), operation.getFunction());

        callback.onFailure(new IllegalArgumentException(alerted));
    }

    @Override
    public <D> void execute(ApiOperation operation, D data, ApiCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        // Null data makes data.getClass() throw NullPointerException.
        if (!(data instanceof String)) {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        String sip = (String) data;

        if (subscribe(operation, callback)) {

            logout(operation, callback, sip);
        }
    }

    /**
     * Outcomes differ by path. A transport failure reaches onFailure with the throwable wrapped.
     * An HTTP error status passes false with no exception, so it reaches onSuccess(false).
     */
    protected Callback<ResponseData> getEnqueueCallback(ApiOperation operation, ApiCallback callback) {

        return new Callback<ResponseData>() {

            @Override
            public void onFailure(@NonNull Call<ResponseData> call, @NonNull Throwable t) {

                Console.error(t);

                notifySubscribers(operation, false, new Exception(t), callback);
            }

            @Override
            public void onResponse(@NonNull Call<ResponseData> call, @NonNull Response<ResponseData> response) {

                // Only the status is checked; the body is not read.
                if (response.isSuccessful()) {

                    Console.info("Delete user on logout: " + deleteUserOnLogout);

                    if (deleteUserOnLogout) {

                        getCache().delete();
                    }

                    notifySubscribers(operation, true, null, callback);

                } else {

                    Console.error("Could not logout user");

                    notifySubscribers(operation, false, null, callback);
                }

                // Not reached on the transport failure path, where there is no response to hand
                // over.
                responseHandler.handleResponse(response, false);
            }
        };
    }

    protected void logout(ApiOperation operation, ApiCallback callback, String sip) {

        Callback<ResponseData> c = getEnqueueCallback(operation, callback);

        getApi().logout(sip).enqueue(c);
    }
}
