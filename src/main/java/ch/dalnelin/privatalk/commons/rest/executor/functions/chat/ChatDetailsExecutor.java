/*
 * Fetches one chat's details for a ChatDetailsRequest through a blocking REST call and reports the
 * result to the subscriber. execute checks the request type and registers the subscriber with
 * subscribe before obtain runs. obtain makes the call on the calling thread, turns a failed
 * status, an empty body or a thrown exception into an error, and passes the chat and the error
 * together to notifySubscribers. doNotifySubscribers then picks the callback: an error is checked
 * first, and otherwise only a Chat with a non-null id reaches onSuccess.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.chat;

import ch.dalnelin.privatalk.commons.data.Chat;
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatDetailsRequest;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiFunction;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.data.model.identifiable.Identifiable;
import com.dalrovia.commons.logging.Console;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Response;

public class ChatDetailsExecutor extends RestApiFunctionExecution {

    /**
     * The map of subscriber queues keyed by UUID is passed straight to the base class.
     */
    public ChatDetailsExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object dataOut, Exception error, ApiCallback subscriber) {

        if (error != null) {

            subscriber.onFailure(error);

        } else {

            // With no error, a null or non-Chat value still fails with IllegalArgumentException,
            // since null also fails instanceof.
            if (dataOut instanceof Chat) {

                Identifiable chat = (Chat) dataOut;

                // A Chat whose id is null counts as a failure, so onSuccess only gets a chat that
                // has an id.
                if (chat.getId() != null) {

                    subscriber.onSuccess(chat);

                } else {

                    subscriber.onFailure(new IllegalArgumentException("Chat id is null"));
                }
            } else {

                //noinspection ThrowableNotThrown
                subscriber.onFailure(
                        new IllegalArgumentException(Chat.class.getSimpleName() + " data was expected " +
                                "for '" + ApiFunction.LOGIN + "' function"));
            }
        }
    }

    @Override
    public <D> void execute(ApiOperation operation, D dataIn, ApiCallback subscriber)
            throws IllegalArgumentException, IllegalStateException {

        // Only a ChatDetailsRequest is accepted; any other type throws at once, before any
        // subscriber is registered.
        if (dataIn instanceof ChatDetailsRequest) {

            ChatDetailsRequest data = (ChatDetailsRequest) dataIn;

            // The network call is made only when subscribe returns true; otherwise nothing is
            // fetched here.
            if (subscribe(operation, subscriber)) {

                obtain(operation, subscriber, data);
            }

        } else {

            throw new IllegalArgumentException("Unsupported data: " + dataIn.getClass().getSimpleName());
        }
    }

    protected void obtain(ApiOperation operation, ApiCallback subscriber, ChatDetailsRequest data) {

        Chat details = null;

        Exception exception = null;

        try {

            // Retrofit's execute() blocks, so this runs on the caller's thread; the sip and chat
            // id from the request go to the chatDetails endpoint.
            Response<Chat> response = getApi().chatDetails(data.getSip(), data.getChatId()).execute();

            Console.log(RestApiImpl.INSTANCE.getTag() + " Chat details :: END");

            if (response.isSuccessful()) {

                details = response.body();

                // A 2xx reply with no body is still a failure: details stays null and the error is
                // recorded to Crashlytics.
                if (details == null) {

                    exception = new IllegalStateException("Response data is null");

                    FirebaseCrashlytics.getInstance().recordException(exception);

                } else {

                    Console.log("Chat details have been obtained for the chat: %d",
                            data.getChatId());
                }

            } else {

                // A non-2xx status keeps details null and puts the HTTP code, e.g. 404, in the
                // message.
                exception = new IllegalStateException(
                        "Response is not successful, code: " + response.code());

                FirebaseCrashlytics.getInstance().recordException(exception);
            }

            // Runs after the error is set but before subscribers hear of it; anything it throws is
            // caught below and replaces that error.
            responseHandler.handleResponse(response, true);

        } catch (Exception ex) {

            // Any exception from the call or the handler lands here and leaves details as it was;
            // doNotifySubscribers sends it to onFailure because error is checked first.
            exception = ex;

            Console.error(exception);

            FirebaseCrashlytics.getInstance().recordException(exception);
        }

        // notifySubscribers is called once per obtain, on every path.
        notifySubscribers(operation, details, exception, subscriber);
    }
}
