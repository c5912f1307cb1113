/*
 * Loads the contact list for one SIP identity from the server and reports it to an ApiCallback as
 * a List. execute accepts the sip as a plain String, subscribes the callback, and obtain enqueues
 * the Retrofit call. A successful reply is copied into a fresh list, blocked contacts are dropped
 * unless includeBlocked was set, and the result goes to notifySubscribers. A failed or missing
 * reply is answered from ContactsCacheSingletonImpl when NetworkUtil reports the device offline;
 * otherwise an exception goes out with an empty list. doNotifySubscribers then turns each outcome
 * into onSuccess or onFailure.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.contact;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactsObtainExecutor extends RestApiFunctionExecution {

    /**
     * Fixed at construction; when false, every contact whose getBlocked is true is left out of the
     * result.
     */
    private final boolean includeBlocked;

    public ContactsObtainExecutor(
            boolean includeBlocked,
            ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> subscribers) {

        super(subscribers);

        this.includeBlocked = includeBlocked;
    }

    private void obtain(ApiOperation operation, ApiCallback callback, String sip) {

        Callback<List<Contact>> contactsCallback = new Callback<List<Contact>>() {

            @Override
            public void onFailure(@Nullable Call<List<Contact>> call, @Nullable Throwable t) {

                // The throwable is recorded with Crashlytics only when one is supplied.
                if (t != null) {

                    FirebaseCrashlytics.getInstance().recordException(t);
                }

                // The empty list sent with the exception is not delivered, since
                // doNotifySubscribers checks the exception first.
                List<Contact> list = new LinkedList<>();

                notifySubscribers(operation, list,
                        new Exception("Contacts API call execution failed"), callback);

            }

            @Override
            public void onResponse(
                    @Nullable Call<List<Contact>> call, @Nullable Response<List<Contact>> response) {

                Console.log(RestApiImpl.INSTANCE.getTag() + " List contacts :: END");

                // A fresh list is filled from the body, so filtering never touches the object
                // Retrofit returned; a null or empty body leaves it empty and yields an empty
                // success.
                List<Contact> list = new LinkedList<>();

                if (response != null) {

                    if (response.isSuccessful()) {

                        if (response.body() != null) {

                            if (!response.body().isEmpty()) {

                                list.addAll(response.body());
                            }
                        }

                        List<Contact> toRemove = new ArrayList<>();

                        // Blocked entries are collected first and removed afterwards, since
                        // removing from the list inside this for-each loop would throw
                        // ConcurrentModificationException. With [A, B(blocked), C] and
                        // includeBlocked false, toRemove is [B] and the result is [A, C].
                        for (Contact contact : list) {

                            if (!includeBlocked) {

                                if (contact.getBlocked()) {

                                    toRemove.add(contact);

                                }
                            }
                        }

                        list.removeAll(toRemove);

                        notifySubscribers(operation, list, null, callback);

                    } else {

                        // Offline, the callback is handed to the cache directly and this reply
                        // produces no notifySubscribers call.
                        if (NetworkUtil.isOffline()) {

                            ContactsCacheSingletonImpl.INSTANCE.getContacts(
                                    true, null, callback);

                        } else {

                            // The message is appended only when non-empty: a 500 with "Internal
                            // Server Error" gives "API failure: Internal Server Error", and an
                            // empty message leaves "API failure".
                            String failureDetails = "API failure";

                            if (!TextUtils.isEmpty(response.message())) {

                                failureDetails = failureDetails + ": " + response.message();
                            }

                            IOException error = new IOException(failureDetails);

                            FirebaseCrashlytics.getInstance().recordException(error);

                            notifySubscribers(operation,
                                    list, error, callback);
                        }
                    }

                } else {

                    // A null response follows the same offline fallback as an error reply.
                    if (NetworkUtil.isOffline()) {

                        ContactsCacheSingletonImpl.INSTANCE.getContacts(
                                true, null, callback);

                    } else {

                        notifySubscribers(operation,
                                list, new Exception("Contacts were not obtained"), callback);
                    }
                }

                // Runs after every branch of onResponse, with the response even when it is null;
                // it does not run when onFailure is called.
                responseHandler.handleResponse(response, true);
            }

        }; // Contacts callback

        getApi().listContacts(sip).enqueue(contactsCallback);
    }

    @Override
    protected void doNotifySubscribers(
            ApiOperation operation, Object result, Exception e, ApiCallback callback) {

        if (e != null) {

            callback.onFailure(e);

            return;
        }

        // Any List is accepted as success; its element type is not checked.
        if (result instanceof List<?>) {

            List<?> data = (List<?>) result;

            Console.log("API :: onContacts()");

            callback.onSuccess(data);

        } else {

            callback.onFailure(new IllegalArgumentException("List<Contact> data was expected for '"
                    + operation.getFunction() + "' function"));
        }
    }

    @Override
    public <D> void execute(
            ApiOperation operation, D data, ApiCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        String sip;

        // Unlike the other contact executors, the data here is the sip string itself rather than a
        // request object.
        if (data instanceof String) {

            sip = (String) data;

        } else {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        // When subscribe returns false, no request is sent and the callback is not called here.
        boolean functionExecution = subscribe(operation, callback);

        if (functionExecution) {

            obtain(operation, callback, sip);
        }
    }
}
