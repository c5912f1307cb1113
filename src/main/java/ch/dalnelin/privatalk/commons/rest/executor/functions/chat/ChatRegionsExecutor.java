/*
 * Loads a list of regions for a String argument with a blocking REST call and hands it to the
 * subscriber. execute accepts only a String and, once subscribe returns true, runs obtain on the
 * calling thread. obtain always builds a fresh list, fills it from the response body when the call
 * succeeds, and passes the list with any error to notifySubscribers. doNotifySubscribers then
 * sends either the error or the list to the subscriber.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.chat;

import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Response;

public class ChatRegionsExecutor extends RestApiFunctionExecution {

    public ChatRegionsExecutor(ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> callbacks) {

        super(callbacks);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void doNotifySubscribers(ApiOperation operation, Object dataOut, Exception error,
                                       ApiCallback subscriber) {

        // error is checked first. obtain always passes a List, so after a failed call the error
        // goes to onFailure instead of an empty list reaching onSuccess.
        if (error != null) {

            subscriber.onFailure(error);

        } else if (dataOut instanceof List) {

            // The element type is not checked; whatever the body held is passed on as a raw List.
            List regions = (List) dataOut;

            Console.log("API :: onRegionList(...)");

            subscriber.onSuccess(regions);

        } else {

            //noinspection ThrowableNotThrown
            subscriber.onFailure(
                    new IllegalArgumentException("List<Regions> data was expected for '" +
                            operation.getFunction() + "' function, data: " + dataOut));
        }

    }

    @Override
    public <D> void execute(ApiOperation operation, D dataIn, ApiCallback subscriber)
            throws IllegalArgumentException, IllegalStateException {

        // Any non-String input throws before subscribe, so nothing is registered for it.
        if (dataIn instanceof String) {

            String data = (String) dataIn;

            if (subscribe(operation, subscriber)) {

                obtain(operation, subscriber, data);
            }

        } else {

            throw new IllegalArgumentException("Unsupported data: " + dataIn.getClass().getSimpleName());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void obtain(ApiOperation operation, ApiCallback subscriber, String data) {

        // Starting with an empty list means a successful reply with no body gives onSuccess an
        // empty list, not null.
        List regions = new LinkedList<>();

        Exception exception = null;

        try {

            // With a raw Response, the body is only cast to Collection when it is copied, so a
            // body of another type throws ClassCastException, which the catch below turns into the
            // error.
            Response response = getApi().listRegions(data).execute();

            if (response.isSuccessful()) {

                if (response.body() != null) {

                    regions.addAll((Collection) response.body());
                }

            } else {

                exception = new IllegalStateException(
                        "Response is not successful, code: " + response.code());

                FirebaseCrashlytics.getInstance().recordException(exception);
            }

            // Called before subscribers are notified; if it throws, the catch replaces any status
            // error with that exception.
            responseHandler.handleResponse(response, true);

        } catch (Exception ex) {

            Console.error(ex);

            FirebaseCrashlytics.getInstance().recordException(ex);

            exception = ex;
        }

        // Reached on every path, once per obtain.
        notifySubscribers(operation, regions, exception, subscriber);
    }
}
