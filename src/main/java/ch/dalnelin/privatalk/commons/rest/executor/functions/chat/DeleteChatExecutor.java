/*
 * Deletes one chat for a ChatDeleteRequest through an asynchronous Retrofit call and reports the
 * deleted chat's id to the subscriber. execute checks the request type and calls delete only when
 * subscribe returns true. delete enqueues the call, and its Callback maps the reply to either the
 * chat id or an error passed to notifySubscribers. doNotifySubscribers accepts only a Long as
 * success data.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.chat;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatDeleteRequest;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeleteChatExecutor extends RestApiFunctionExecution {

    public DeleteChatExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    /**
     * The sip, chat id and device id from the request go to deleteChat; the method returns once
     * the call is queued.
     */
    private void delete(ApiOperation operation, ApiCallback subscriber, ChatDeleteRequest data) {

        getApi()
                .deleteChat(data.getSip(), data.getChatId(), data.getDeviceId())
                .enqueue(new Callback<ResponseData>() {

                    @Override
                    public void onResponse(@NonNull Call<ResponseData> call, @NonNull Response<ResponseData> response) {

                        if (response.isSuccessful() && response.body() != null) {

                            // The server's ResponseData is dropped; subscribers get the id taken
                            // from the request, so it must box to a Long to reach onSuccess.
                            notifySubscribers(operation, data.getChatId(), null, subscriber);

                        } else {

                            notifySubscribers(operation, null, new IOException("Response was not successful"), subscriber);
                        }
                        // Called after notification on both response paths, but not in onFailure
                        // below, which has no response.
                        responseHandler.handleResponse(response, true);
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseData> call, @NonNull Throwable t) {

                        // Wrapping keeps the Throwable as the cause of the Exception that
                        // notifySubscribers requires.
                        notifySubscribers(operation, null, new Exception(t), subscriber);
                    }
                });
    }

    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object dataOut, Exception error, ApiCallback subscriber) {

        if (error != null) {

            subscriber.onFailure(error);

        } else {

            // Any other type, including null or an Integer id, goes to onFailure even when there
            // is no error.
            if (dataOut instanceof Long) {

                subscriber.onSuccess(dataOut);

            } else {

                subscriber.onFailure(
                        new IllegalArgumentException(ResponseData.class.getSimpleName() + " data was expected " +
                                "for '" + operation.getFunction().getFunction() + "' function"));
            }
        }
    }

    @Override
    public <D> void execute(ApiOperation operation, D dataIn, ApiCallback subscriber)
            throws IllegalArgumentException, IllegalStateException {

        // Other input types throw here, before subscribe runs.
        if (dataIn instanceof ChatDeleteRequest) {

            ChatDeleteRequest data = (ChatDeleteRequest) dataIn;

            if (subscribe(operation, subscriber)) {

                delete(operation, subscriber, data);
            }

        } else {

            throw new IllegalArgumentException("Unsupported data: " + dataIn.getClass().getSimpleName());
        }
    }
}
