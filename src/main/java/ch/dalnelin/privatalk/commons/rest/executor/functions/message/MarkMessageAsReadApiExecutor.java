/*
 * Marks a message as read on the server and reports the matching local message. execute checks the
 * input, and after subscribe, doMark runs through Executor.MAIN. It fails at once when offline and
 * otherwise enqueues the call. On success the MarkMessageAsRead itself is passed on, not the
 * response body. This lets doNotifySubscribers look the message up by chat id and message id in
 * ChatsRepositorySingletonImpl and hand it to onSuccess.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.chat.impl.MarkMessageAsRead;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarkMessageAsReadApiExecutor extends RestApiFunctionExecution {

    public MarkMessageAsReadApiExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    private void doMark(ApiOperation operation, ApiCallback callback, @NonNull MarkMessageAsRead read) {

        Executor.MAIN.execute(() -> {

            // The offline branch calls the callback directly, bypassing notifySubscribers and the
            // mapping in doNotifySubscribers; no request is made.
            if (NetworkUtil.isOffline()) {

                callback.onFailure(new IOException("Offline"));

                return;
            }

            // A null Call from getApi throws NullPointerException here, inside the Executor.MAIN
            // task.
            Objects.requireNonNull(

                    getApi().markMessageAsRead(read.getSip(), read.getMessageId())

            ).enqueue(new Callback<ResponseData>() {

                @Override
                public void onResponse(@NonNull Call<ResponseData> call, @NonNull Response<ResponseData> response) {

                    ResponseData responseData = response.body();
                    // Worked case: status 200 with a body counts as success. Status 200 with no
                    // body, or any 4xx or 5xx, sends a generic Exception, and the passed data is
                    // then ignored.
                    boolean success = response.isSuccessful() && responseData != null;

                    Console.log("Mark as read API executed :: Success=" + success);

                    notifySubscribers(operation, read, success ? null : new Exception("API call execution failed"), callback);

                    // Called with true, after notification.
                    responseHandler.handleResponse(response, true);
                }

                @Override
                public void onFailure(@NonNull Call<ResponseData> call, @NonNull Throwable throwable) {

                    Console.error(throwable);

                    Exception retry = new Exception("API call execution failed");

                    // The false data is never used, because doNotifySubscribers checks the
                    // exception first.
                    notifySubscribers(operation, false, retry, callback);
                }
            });
        });
    }

    /**
     * Whatever the repository returns, null included, reaches onSuccess unchanged.
     */
    @Nullable
    private MessageEntity getMessage(long chatId, long messageId) {

        return ChatsRepositorySingletonImpl.INSTANCE.getMessage(chatId, messageId);
    }

    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object data, Exception exception, ApiCallback callback) {

        if (exception != null) {

            callback.onFailure(exception);

            return;
        }

        if (data instanceof MarkMessageAsRead) {

            MarkMessageAsRead read = (MarkMessageAsRead) data;
            MessageEntity message = getMessage(read.getChatId(), read.getMessageId());

            Console.log("API :: onMessageMarked()");

            callback.onSuccess(message);

            return;
        }

        String alerted = String.format("%s data was expected for '%s' function",
                MarkMessageAsRead.class.getSimpleName(), operation.getFunction());

        callback.onFailure(new IllegalArgumentException(alerted));
    }

    @Override
    public <D> void execute(ApiOperation operation, D data, ApiCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        // Null data makes data.getClass() throw NullPointerException.
        if (!(data instanceof MarkMessageAsRead)) {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        MarkMessageAsRead read = (MarkMessageAsRead) data;

        if (subscribe(operation, callback)) {

            doMark(operation, callback, read);
        }
    }
}
