/*
 * Fetches the chat list for a String argument through a blocking REST call and reports it to the
 * subscriber. execute takes only a String, registers the subscriber with subscribe, and only then
 * calls obtain. obtain copies the response body into a new LinkedList on success, builds an error
 * for a non-2xx status or a thrown exception, records errors to Crashlytics, and hands the list
 * and the error to notifySubscribers. doNotifySubscribers forwards either the error or the list.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.chat;

import ch.dalnelin.privatalk.commons.data.Chat;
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

import retrofit2.Response;

public class ChatsObtainExecutor extends RestApiFunctionExecution {

    public ChatsObtainExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object dataOut, Exception error,
                                       ApiCallback subscriber) {

        // A reported error is passed on before the data is read. Any List passes otherwise, and
        // element types are not checked.
        if (error != null) {

            subscriber.onFailure(error);

        } else if (dataOut instanceof List) {

            List<Chat> chats = (List<Chat>) dataOut;

            Console.log("API :: onChatList(...)");

            subscriber.onSuccess(chats);

        } else {

            //noinspection ThrowableNotThrown
            subscriber.onFailure(
                    new IllegalArgumentException(List.class.getSimpleName() + "<" +
                            Chat.class.getSimpleName() + "> data was expected for '" +
                            operation.getFunction() + "' function, data: " + dataOut));
        }
    }

    @Override
    public <D> void execute(ApiOperation operation, D dataIn, ApiCallback subscriber)
            throws IllegalArgumentException, IllegalStateException {

        // A non-String argument is rejected with IllegalArgumentException before any subscriber is
        // registered.
        if (dataIn instanceof String) {

            String data = (String) dataIn;

            if (subscribe(operation, subscriber)) {

                obtain(operation, subscriber, data);
            }

        } else {

            throw new IllegalArgumentException("Unsupported data: " + dataIn.getClass().getSimpleName());
        }
    }

    protected void obtain(ApiOperation operation, ApiCallback subscriber, String data) {

        // A fresh list on each call; a 2xx reply with a null body leaves it empty, so subscribers
        // get an empty list rather than null.
        List<Chat> chats = new LinkedList<>();

        Exception exception = null;

        try {

            Console.debug("REST API :: TO EXECUTE :: LISTING CHATS");

            // execute() blocks, so the caller's thread waits for the reply; the String is the only
            // argument given to listChats.
            Response<List<Chat>> response = getApi().listChats(data).execute();

            if (response.isSuccessful()) {

                if (response.body() != null) {

                    // The count is logged from the body before copying; for example, a body of 3
                    // chats logs Count = 3 and yields a 3-element list.
                    Console.log(RestApiImpl.INSTANCE.getTag() +
                            " List chats :: END :: " + "Count = " + response.body().size());

                    chats.addAll(response.body());
                }

            } else {

                // For a non-2xx status the list stays empty, but doNotifySubscribers checks the
                // error first, so onFailure is called.
                exception = new IllegalStateException(
                        "Response is not successful, code: " + response.code());

                FirebaseCrashlytics.getInstance().recordException(exception);
            }

            // Runs after the outcome is decided and before notification; an exception from it is
            // caught below and becomes the reported error, even after a successful read.
            responseHandler.handleResponse(response, true);

        } catch (Exception ex) {

            Console.error(ex);

            FirebaseCrashlytics.getInstance().recordException(ex);

            exception = ex;
        }

        // notifySubscribers runs once on every path.
        notifySubscribers(operation, chats, exception, subscriber);
    }
}
