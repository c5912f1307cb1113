/*
 * Adds a contact on the server through one asynchronous REST call and reports the outcome to the
 * caller's ApiCallback as a Boolean. execute unpacks a ContactAddRequest, registers the callback
 * with subscribe, and only then lets add issue the call. Every Retrofit outcome becomes a
 * notifySubscribers call carrying either true or an exception, which doNotifySubscribers maps onto
 * onSuccess or onFailure.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.contact;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactAddRequest;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;

import com.dalrovia.commons.logging.Console;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactAddExecutor extends RestApiFunctionExecution {

    public ContactAddExecutor(
            ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> subscribers) {

        super(subscribers);
    }

    private void add(ApiOperation operation, ApiCallback callback, String sip, Long contact, String id) {

        // The account id travels as text; String.valueOf on a null Long gives the string "null"
        // instead of throwing. enqueue returns at once and one of the two methods below runs
        // later.
        getApi().addContact(sip, String.valueOf(contact), id).enqueue(new Callback<ResponseData>() {

            @Override
            public void onFailure(@Nullable Call<ResponseData> call, @Nullable Throwable t) {

                Console.error(t);

                notifySubscribers(operation,
                        false, new Exception(
                                "Contact deletion API call execution failed"), callback);

            }

            @Override
            public void onResponse(@Nullable Call<ResponseData> call,
                                   @Nullable Response<ResponseData> response) {

                if (response != null) {

                    // isSuccessful holds only for HTTP codes 200 to 299; the body is never read,
                    // so success is signalled by the constant true.
                    if (response.isSuccessful()) {

                        notifySubscribers(operation,
                                true, null, callback);

                    } else {

                        // For example a 409 reply with message "Conflict" is reported as "API
                        // failure: Conflict".
                        notifySubscribers(operation,
                                false, new Exception(
                                        "API failure: " + response.message()), callback);

                    }

                } else {

                    notifySubscribers(operation,
                            false, new Exception("Contact was not deleted"), callback);

                }
            }
        });
    }

    @Override
    protected void doNotifySubscribers(
            ApiOperation operation, Object result, Exception e, ApiCallback callback) {

        // An exception takes precedence and the result is not inspected, so the false passed with
        // every failure never reaches onSuccess.
        if (e != null) {

            callback.onFailure(e);

            return;
        }

        // Results from add are Boolean true on success; any other type, null included, ends in
        // onFailure naming the operation's function.
        if (result instanceof Boolean) {

            Boolean data = (Boolean) result;

            Console.log("API :: onDelete()");

            callback.onSuccess(data);

        } else {

            callback.onFailure(new IllegalArgumentException("Boolean data type was expected for '"
                    + operation.getFunction() + "' function"));
        }
    }

    @Override
    public <D> void execute(
            ApiOperation operation, D data, ApiCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        ContactAddRequest addRequest;

        // The type check runs before subscribe, so a rejected argument leaves no callback
        // registered.
        if (data instanceof ContactAddRequest) {

            addRequest = (ContactAddRequest) data;

        } else {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        String sip = addRequest.getSip();
        String deviceId = addRequest.getDeviceId();
        Long contactId = addRequest.getAccountId();

        // The request is sent only when subscribe returns true; otherwise this method returns
        // without calling the callback itself.
        boolean functionExecution = subscribe(operation, callback);

        if (functionExecution) {

            add(operation, callback, sip, contactId, deviceId);
        }
    }
}
