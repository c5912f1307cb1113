/*
 * Sets or clears the blocked state of one contact on the server and reports the outcome to an
 * ApiCallback as a Boolean. execute reads sip, device, contact id and the block flag from a
 * ContactBlockRequest, subscribes the callback, and only then lets block send one asynchronous
 * Retrofit call. Each outcome of that call becomes a notifySubscribers call with true or an
 * exception, and doNotifySubscribers turns the pair into onSuccess or onFailure.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.contact;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactBlockRequest;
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

public class ContactBlockExecutor extends RestApiFunctionExecution {

    public ContactBlockExecutor(
            ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> subscribers) {

        super(subscribers);
    }

    private void block(
            ApiOperation operation, ApiCallback callback, String sip,
            Long contact, String device, boolean block) {

        // One endpoint serves both directions: the block flag is passed through unchanged, so
        // false sends the same request with the flag cleared. A null contact id is sent as the
        // text "null".
        getApi().blockUnblockContact(sip, block, String.valueOf(contact), device).enqueue(new Callback<ResponseData>() {

            @Override
            public void onFailure(@Nullable Call<ResponseData> call, @Nullable Throwable t) {

                // Transport or conversion errors arrive here; after logging, subscribers get a
                // failure and the false result is not used.
                Console.error(t);

                notifySubscribers(operation,
                        false, new Exception(
                                "Contact blocking API call execution failed"), callback);

            }

            @Override
            public void onResponse(@Nullable Call<ResponseData> call,
                                   @Nullable Response<ResponseData> response) {

                if (response != null) {

                    // Only codes 200 to 299 count as success, and the body is ignored, so true is
                    // all the subscriber learns.
                    if (response.isSuccessful()) {

                        notifySubscribers(operation,
                                true, null, callback);

                    } else {

                        // The HTTP reason phrase is appended, so a 403 with "Forbidden" becomes
                        // "API failure: Forbidden".
                        notifySubscribers(operation,
                                false, new Exception(
                                        "API failure: " + response.message()), callback);

                    }

                } else {

                    notifySubscribers(operation,
                            false, new Exception("Contact block status was not updated"), callback);

                }
            }
        });
    }

    @Override
    protected void doNotifySubscribers(
            ApiOperation operation, Object result, Exception e, ApiCallback callback) {

        // With an exception present the result is skipped entirely and onFailure receives that
        // exception as is.
        if (e != null) {

            callback.onFailure(e);

            return;
        }

        // Anything but a Boolean, including a null result with no exception, is reported through
        // onFailure with an IllegalArgumentException.
        if (result instanceof Boolean) {

            Boolean data = (Boolean) result;

            Console.log("API :: onBlock()");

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

        ContactBlockRequest blockRequest;

        // Checked before subscribing, so a wrong data type throws without registering the
        // callback.
        if (data instanceof ContactBlockRequest) {

            blockRequest = (ContactBlockRequest) data;

        } else {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        String sip = blockRequest.getSip();
        String deviceId = blockRequest.getDeviceId();
        Long contactId = blockRequest.getContactId();
        boolean block = blockRequest.isBlock();

        // A false return means the request is not sent and no callback is invoked from this
        // method.
        boolean functionExecution = subscribe(operation, callback);

        if (functionExecution) {

            block(operation, callback, sip, contactId, deviceId, block);
        }
    }
}
