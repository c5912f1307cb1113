/*
 * Fetches one page of messages for a chat and reports it as a list. execute checks for a
 * MessagesObtainRequest, and after subscribe, obtain enqueues pageMessages with the request's sip,
 * chat id and limit, and null in the third position. The response callback logs the page's first
 * and last message texts, pending ids and unique identifiers, then passes the list on. An empty
 * body becomes an empty list. doNotifySubscribers hands any List to onSuccess and any error to
 * onFailure.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.message;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.Message;
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessagesObtainRequest;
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

public class MessagesObtainExecutor extends RestApiFunctionExecution {

    public MessagesObtainExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    private void obtain(ApiOperation operation, ApiCallback callback, @NonNull MessagesObtainRequest req) {

        Console.debug("REST API :: TO EXECUTE :: PAGING MESSAGES (2)");

        // The third argument is always null here; the log prefix below records this as "Last
        // message = none".
        Call<List<Message>> call = getApi().pageMessages(

                req.getSip(), req.getChatId(), null, req.getLimit()
        );

        call.enqueue(new Callback<List<Message>>() {

            @Override
            public void onResponse(@NonNull Call<List<Message>> call, @NonNull Response<List<Message>> response) {

                Console.log(RestApiImpl.INSTANCE.getTag() + " Page messages (1) :: END");

                String prefix = "MESSAGING API :: PAGING :: ChatId = " + req.getChatId()
                        + ", Last message = none" + ", Limit = " + MessagePageRequestData.DEFAULT_PAGE_SIZE;

                Console.log(prefix + " END");

                if (response.isSuccessful()) {

                    // A successful status with no body is reported as a success with an empty
                    // LinkedList, not as an error.
                    if (response.body() != null) {

                        List<Message> items = response.body();

                        // Guards the index math below: with an empty list, size() - 1 is -1 and
                        // get would throw. With three items, the last text comes from index 2 and
                        // the first from index 0.
                        if (items.isEmpty()) {

                            String message = prefix + " MESSAGING API :: PAGING :: Last message text = none";

                            Console.log(message);

                        } else {

                            String message = prefix + " MESSAGING API :: PAGING :: Last message text = '"

                                    + items.get(items.size() - 1).getMessage() + "', First message text = '"

                                    + items.get(0).getMessage() + "'";

                            Console.log(message);

                            // Pending ids are logged only when non-empty, while every message's
                            // unique identifier is logged.
                            for (Message m : items) {

                                if (!TextUtils.isEmpty(m.getPendingId())) {

                                    Console.log(prefix + " MESSAGING API :: PAGING :: Pending Id = '"
                                            + m.getPendingId() + "'");
                                }

                                Console.log("MESSAGING API :: PAGING :: Unique identifier = '"
                                        + m.getUniqueIdentification() + "'");
                            }
                        }

                        notifySubscribers(operation, response.body(), null, callback);

                    } else {

                        notifySubscribers(operation, new LinkedList<Message>(), null, callback);
                    }

                } else {

                    // The empty list sent with this exception is never used, since
                    // doNotifySubscribers checks the exception first.
                    Exception exception = new IllegalStateException("Response is not successful, code: "
                            + response.code());

                    FirebaseCrashlytics.getInstance().recordException(exception);

                    notifySubscribers(operation, new LinkedList<Message>(), exception, callback);
                }

                // Runs on every response, successful or not, after notification; the transport
                // failure path has no response to pass.
                responseHandler.handleResponse(response, true);
            }

            @Override
            public void onFailure(@NonNull Call<List<Message>> call, @NonNull Throwable throwable) {

                // The throwable is wrapped in an Exception so that doNotifySubscribers can pass it
                // to onFailure.
                notifySubscribers(operation, new LinkedList<Message>(), new Exception(throwable), callback);
            }
        });
    }

    /**
     * Any List passes with no check of its element type and goes to onSuccess as a raw list.
     */
    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object data, Exception exception, ApiCallback callback) {
        
        if (exception != null) {
            
            callback.onFailure(exception);
            
            return;
        }

        if (data instanceof List) {

            List messages = (List) data;

            Console.log("API :: onMessages()");

            callback.onSuccess(messages);

            return;
        }

        String alerted = String.format("List<MessageEntity> data type was expected for '%s' function",
                operation.getFunction());

        callback.onFailure(new IllegalArgumentException(alerted));
    }
    
    @Override
    public <D> void execute(ApiOperation operation, D data, ApiCallback callback) 

            throws IllegalArgumentException, IllegalStateException {

        // Null data makes data.getClass() throw NullPointerException.
        if (!(data instanceof MessagesObtainRequest)) {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        Console.log("Executing messages obtaining");

        MessagesObtainRequest req = (MessagesObtainRequest) data;

        if (subscribe(operation, callback)) {

            obtain(operation, callback, req);
        }
    }
}
