/*
 * Fetches one page of chat messages asynchronously and hands the result to a callback through the
 * inherited subscribe and notify mechanism. execute accepts only a MessagesPageRequest, and only
 * when subscribe returns true does obtain enqueue the pageMessages call with the request's sip,
 * chat id and start id. The Retrofit callback turns each outcome into a list plus an optional
 * error: a successful body is passed on as it is, while an empty body, a non-2xx status or a
 * transport failure becomes an empty list. doNotifySubscribers, overridden here, then maps that
 * pair onto the callback's onSuccess or onFailure.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.message;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.Message;
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessagesPageRequest;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.MessagePageRequestData;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagesPageExecutor extends RestApiFunctionExecution {

    public MessagesPageExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    /**
     * Builds and enqueues the call without blocking; the request object is captured by the
     * anonymous callback, so its chat id and start id are read again when the response arrives.
     */
    private void obtain(ApiOperation operation, ApiCallback callback, MessagesPageRequest request) {

        String msg = "REST API :: TO EXECUTE :: PAGING MESSAGES (1)";

        Console.debug(msg);

        Call<List<Message>> messages = getApi().pageMessages(

                request.getSip(),
                Long.valueOf(request.getChatId()),
                request.getStartId());

        // enqueue returns at once, so obtain finishes before either onResponse or onFailure runs.
        messages.enqueue(new Callback<List<Message>>() {

            @Override
            public void onResponse(@NonNull Call<List<Message>> call, @NonNull Response<List<Message>> response) {

                Console.log(RestApiImpl.INSTANCE.getTag() + " Page messages (1) :: END");

                String logTmp = "MESSAGING API :: PAGING :: ChatId = " +

                        request.getChatId() +

                        ", Last message = " +

                        request.getStartId() +

                        ", Limit = " +

                        MessagePageRequestData.DEFAULT_PAGE_SIZE;

                String log = logTmp + " END";

                Console.log(log);

                // isSuccessful covers only 2xx codes, so a 403 or 500 takes the else branch below.
                if (response.isSuccessful()) {

                    if (response.body() != null) {

                        List<Message> messages = response.body();

                        // The list is logged from both ends, last element first, and an empty page
                        // is logged as "none" so that get(0) is never reached on it.
                        if (messages.isEmpty()) {

                            Console.log(logTmp + " MESSAGING API :: PAGING :: Last message text = none");

                        } else {

                            Console.log(logTmp + " MESSAGING API :: PAGING :: Last message text = '" +

                                    messages.get(messages.size() - 1).getMessage() + "', " +

                                    "First message text = '" +

                                    messages.get(0).getMessage() + "'");

                            for (Message next : messages) {

                                // Pending ids are logged only when present; the unique identifier
                                // is logged for every message.
                                if (!TextUtils.isEmpty(next.getPendingId())) {

                                    Console.log(logTmp + " MESSAGING API :: PAGING :: Pending Id = '" +

                                            next.getPendingId() + "'");
                                }

                                Console.log("MESSAGING API :: PAGING :: Unique identifier = '" +

                                        next.getUniqueIdentification() + "'");
                            }
                        }

                        notifySubscribers(operation, response.body(), null, callback);

                    } else {

                        // A 2xx response without a body counts as an empty page and not as an
                        // error, so the callback still gets onSuccess.
                        notifySubscribers(operation, new LinkedList<Message>(), null, callback);
                    }

                } else {

                    // The empty list sent with this exception is never delivered, because
                    // doNotifySubscribers checks the error first and calls onFailure.
                    IllegalStateException exception =

                            new IllegalStateException("Response is not successful, code: " +

                                    response.code());

                    FirebaseCrashlytics.getInstance().recordException(exception);

                    notifySubscribers(operation, new LinkedList<Message>(), exception, callback);
                }

                // Runs after subscribers are notified, for every response that reaches onResponse,
                // successful or not; passing true lets a 403 be broadcast.
                responseHandler.handleResponse(response, true);
            }

            @Override
            public void onFailure(@NonNull Call<List<Message>> call, @NonNull Throwable t) {

                // A transport failure has no Response, so nothing is recorded to Crashlytics and
                // the response handler is not called; only the wrapped cause reaches the callback.
                notifySubscribers(operation, new LinkedList<Message>(), new Exception(t), callback);
            }
        });
    }

    /**
     * An error always wins over data. Any List passes, whatever its element type, because the cast
     * is unchecked. Any other data type fails with an IllegalArgumentException naming the
     * operation's function.
     */
    @Override
    protected void doNotifySubscribers(

            ApiOperation operation,

            Object data, Exception error,

            ApiCallback callback) {

        if (error != null) {

            callback.onFailure(error);

            return;
        }

        if (data instanceof List) {

            List<?> temp = (List<?>) data;

            Console.log("API :: onMessages()");

            callback.onSuccess(temp);

            return;
        }

        callback.onFailure(

                new IllegalArgumentException(

                        "List<MessageEntity> data type was expected for '" +

                                operation.getFunction() + "' function"));

    }

    @Override
    public <D> void execute(

            ApiOperation operation, D data,

            ApiCallback callback) throws IllegalArgumentException, IllegalStateException {


        // Any other input type is rejected with an exception instead of being sent to the server.
        if (data instanceof MessagesPageRequest) {

            Console.log("Executing messages paging");

            MessagesPageRequest request = (MessagesPageRequest) data;

            // When subscribe returns false no request is sent, and this callback is not called
            // from this method.
            if (subscribe(operation, callback)) {

                obtain(operation, callback, request);
            }

        } else {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }
    }
}
