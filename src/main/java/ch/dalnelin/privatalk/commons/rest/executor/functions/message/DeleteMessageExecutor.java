/*
 * Deletes one message through the REST API and reports either true or an exception. Unlike the
 * other executors, delete runs the call synchronously with execute(), so it blocks the thread that
 * called execute. An error status, an empty body and a thrown exception are each recorded to
 * Crashlytics. The outcome is then reported once through notifySubscribers at the end.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.message;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.Chat;
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageDeletionRequest;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiFunction;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Response;

public class DeleteMessageExecutor extends RestApiFunctionExecution {

    public DeleteMessageExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    /**
     * Exactly one notification follows the try block, whichever path was taken.
     */
    private void delete(ApiOperation operation, ApiCallback callback, @NonNull MessageDeletionRequest request) {

        Exception exception = null;
        ResponseData responseData = null;

        // The catch covers network exceptions from execute() and anything thrown by
        // handleResponse, replacing any exception set earlier.
        try {

            Response<ResponseData> response = getApi().deleteMessage(request.getDeviceId(), request.getSip(), request.getChatId(), request.getMessageId())
                    .execute();

            if (response.isSuccessful()) {

                responseData = response.body();

                // A successful status without a body is still treated as a failure.
                if (responseData == null) {

                    exception = new IllegalStateException("Response data is null");
                    FirebaseCrashlytics.getInstance().recordException(exception);

                } else {

                    Console.info("Message with id '%d' has been deleted for the chat id: %d",

                            request.getMessageId(), request.getChatId());
                }

            } else {

                exception = new IllegalStateException("Response is not successful, code: " + response.code());
                FirebaseCrashlytics.getInstance().recordException(exception);
            }

            // Called with true, after the status checks and before notification.
            responseHandler.handleResponse(response, true);

        } catch (Exception e) {

            exception = e;

            Console.error(e);

            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        notifySubscribers(operation, responseData, exception, callback);
    }

    /**
     * No response content is passed on: any non-null ResponseData yields onSuccess(true). When no
     * exception is set, data is always a non-null ResponseData, since every path in delete that
     * leaves it null also sets an exception.
     */
    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object data, Exception exception, ApiCallback callback) {

        if (exception != null) {

            callback.onFailure(exception);

            return;
        }

        if (data instanceof ResponseData) {

            callback.onSuccess(true);

            return;
        }

        String alerted = String.format("%s data was expected for '%s' function",
                Chat.class.getSimpleName(), ApiFunction.LOGIN);

        callback.onFailure(new IllegalArgumentException(alerted));
    }

    @Override
    public <D> void execute(ApiOperation operation, D data, ApiCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        if (!(data instanceof MessageDeletionRequest)) {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        MessageDeletionRequest request = (MessageDeletionRequest) data;

        // Nothing is sent unless subscribe accepts the callback.
        if (!subscribe(operation, callback)) {
            return;
        }

        delete(operation, callback, request);
    }
}
