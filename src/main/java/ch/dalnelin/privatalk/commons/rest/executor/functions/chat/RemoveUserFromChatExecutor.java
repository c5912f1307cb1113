/*
 * Removes one user from a chat through an asynchronous Retrofit call and reports the chat id to
 * the subscriber. execute accepts only a ChatRemoveUserRequest and calls removeUser once subscribe
 * returns true. removeUser sends the request's sip, chat id, device id, full name and the sip to
 * remove, and its Callback turns the reply into either the chat id or an error.
 * doNotifySubscribers then lets only a Long through as success.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.chat;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatRemoveUserRequest;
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

public class RemoveUserFromChatExecutor extends RestApiFunctionExecution {

    public RemoveUserFromChatExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    private void removeUser(ApiOperation operation, ApiCallback subscriber, ChatRemoveUserRequest data) {

        getApi().removeUserFromChat(data.getSip(), data.getChatId(), data.getDeviceId(), data.getFullName(),
                data.getRemoveSip()).enqueue(new Callback<ResponseData>() {

            @Override
            public void onResponse(@NonNull Call<ResponseData> call, @NonNull Response<ResponseData> response) {

                // Success needs both a 2xx status and a non-null body; if either is missing, the
                // subscriber gets an IOException.
                if (response.isSuccessful() && response.body() != null) {

                    // The chat id from the request, not the response body, is sent on, so a
                    // successful removal reports which chat was changed.
                    notifySubscribers(operation, data.getChatId(), null, subscriber);

                } else {

                    notifySubscribers(operation, null, new IOException("Response was not successful"), subscriber);
                }
                // The handler sees every response after notification; network failures in
                // onFailure skip it.
                responseHandler.handleResponse(response, true);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseData> call, @NonNull Throwable t) {

                // The Throwable becomes the cause of a new Exception so that it fits the signature
                // of notifySubscribers.
                notifySubscribers(operation, null, new Exception(t), subscriber);
            }
        });
    }

    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object dataOut, Exception error, ApiCallback subscriber) {

        if (error != null) {

            subscriber.onFailure(error);

        } else {

            // Only a Long counts as success data; null or any other type is reported through
            // onFailure.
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

        // Other request types are rejected with IllegalArgumentException before subscribing.
        if (dataIn instanceof ChatRemoveUserRequest) {

            ChatRemoveUserRequest data = (ChatRemoveUserRequest) dataIn;

            // If subscribe returns false, no request is sent.
            if (subscribe(operation, subscriber)) {

                removeUser(operation, subscriber, data);
            }

        } else {

            throw new IllegalArgumentException("Unsupported data: " + dataIn.getClass().getSimpleName());
        }
    }
}
