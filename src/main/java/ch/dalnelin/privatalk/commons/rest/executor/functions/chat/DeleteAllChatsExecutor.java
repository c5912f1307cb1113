/*
 * Asks the server to delete all chats for a DeleteAllChatsRequest and tells the subscriber whether
 * it worked. execute checks the request type and, if subscribe returns true, delete enqueues the
 * call with Retrofit, so the result arrives later in a Callback rather than on the calling thread.
 * Each callback path turns its outcome into data or an error for notifySubscribers.
 * doNotifySubscribers then turns a ResponseData into onSuccess(true).
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.chat;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.feature.chat.impl.DeleteAllChatsRequest;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiFunction;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteAllChatsExecutor extends RestApiFunctionExecution {

    public DeleteAllChatsExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object dataOut, Exception error, ApiCallback subscriber) {

        if (error != null) {

            subscriber.onFailure(error);

        } else {

            // The ResponseData content is not inspected; its presence alone means success, and
            // subscribers receive only true.
            if (dataOut instanceof ResponseData) {

                subscriber.onSuccess(true);

            } else {

                //noinspection ThrowableNotThrown
                subscriber.onFailure(
                        new IllegalArgumentException(ResponseData.class.getSimpleName() + " data was expected " +
                                "for '" + ApiFunction.LOGIN + "' function"));
            }
        }
    }

    @Override
    public <D> void execute(ApiOperation operation, D dataIn, ApiCallback subscriber)
            throws IllegalArgumentException, IllegalStateException {

        // Any other input type throws before anything is subscribed or sent.
        if (dataIn instanceof DeleteAllChatsRequest) {

            DeleteAllChatsRequest data = (DeleteAllChatsRequest) dataIn;

            if (subscribe(operation, subscriber)) {

                delete(operation, subscriber, data);
            }

        } else {

            throw new IllegalArgumentException("Unsupported data: " + dataIn.getClass().getSimpleName());
        }
    }

    /**
     * Returns as soon as the call is queued, so execute returns before any subscriber is notified.
     */
    private void delete(ApiOperation operation, ApiCallback subscriber, DeleteAllChatsRequest data) {

        getApi()
                .deleteAllChats(data.getSip(), data.getDeviceId())
                .enqueue(new Callback<ResponseData>() {

                    @Override
                    public void onFailure(@NonNull Call<ResponseData> call, @NonNull Throwable t) {

                        // Transport failures arrive as a Throwable and are wrapped in an Exception
                        // because notifySubscribers takes an Exception; handleResponse is not
                        // called here because there is no response.
                        notifySubscribers(operation, null, new Exception(t), subscriber);
                    }

                    @Override
                    public void onResponse(@NonNull Call<ResponseData> call, @NonNull Response<ResponseData> response) {

                        // A 2xx status with an empty body is treated like a failed status and
                        // gives an IOException instead of success.
                        if (response.isSuccessful() && response.body() != null) {

                            notifySubscribers(operation, response.body(), null, subscriber);
                        } else {

                            notifySubscribers(operation, null, new IOException("Deleting all chats API call failed"), subscriber);
                        }
                        // Here the handler runs after subscribers have been notified, the reverse
                        // of the order in the blocking executors.
                        responseHandler.handleResponse(response, true);
                    }
                });
    }
}
