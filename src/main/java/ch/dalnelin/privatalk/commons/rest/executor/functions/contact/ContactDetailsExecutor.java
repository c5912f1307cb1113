/*
 * Fetches one contact's details from the server, stores the contact locally, and then reports it
 * to an ApiCallback. execute pulls sip and contact id from a ContactDetailsRequest, subscribes the
 * callback, and only then lets obtain enqueue the Retrofit call. On a successful reply the
 * Contacts store is looked up on the response thread, while the insert and the success
 * notification run together on the main executor. Every other path sends notifySubscribers a null
 * result with an exception, and doNotifySubscribers passes on only a Contact as success.
 */
package ch.dalnelin.privatalk.commons.rest.executor.functions.contact;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;
import ch.dalnelin.privatalk.commons.data.storage.entities.Contacts;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactDetailsRequest;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.functions.RestApiFunctionExecution;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactDetailsExecutor extends RestApiFunctionExecution {

    public ContactDetailsExecutor(
            ConcurrentHashMap<UUID, LinkedBlockingQueue<ApiCallback>> subscribers) {

        super(subscribers);
    }

    private void obtain(ApiOperation operation, ApiCallback callback, String sip, Long contactId) {

        // The contact id goes out as text; a null Long is sent as "null".
        getApi().contactDetails(sip, String.valueOf(contactId)).enqueue(new Callback<Contact>() {

            @Override
            public void onFailure(@Nullable Call<Contact> call, @Nullable Throwable t) {

                // No HTTP response arrived; after logging, subscribers get a null result and a
                // fixed-message exception.
                Console.error(t);

                notifySubscribers(operation,
                        null, new Exception("Contact details API call execution failed"), callback);

            }

            @Override
            public void onResponse(@Nullable Call<Contact> call, @Nullable Response<Contact> response) {

                if (response != null) {

                    // A 2xx code means success; the body may still be null and is passed on as is.
                    if (response.isSuccessful()) {

                        Contact contact = response.body();

                        try {

                            // The store is fetched on the response thread, and only the insert is
                            // deferred to the main executor.
                            Contacts contacts = ContactsManager.Companion.obtain().obtain();

                            if (contacts == null) {

                                // A missing store is turned into an exception so the catch below
                                // reports it as a storage failure.
                                throw new IllegalStateException("Null contacts");
                            }

                            // Store the contact and notify on the main thread
                            Runnable actionToExecute = () -> {

                                try {

                                    // Insert runs before notify, so subscribers are told only
                                    // after the contact has been stored. If insert throws,
                                    // subscribers are told of the failure instead.
                                    contacts.insert(contact, "obtainContactDetails", true);

                                    notifySubscribers(operation,
                                            contact, null, callback);

                                } catch (Throwable t) {

                                    Console.error(t);

                                    notifySubscribers(operation,
                                            null, new Exception("Contact could not be stored", t), callback);
                                }
                            };

                            // Only the handoff can fail in this try; errors raised later inside
                            // the Runnable are caught by its own catch, so subscribers are told
                            // once per reply.
                            Executor.MAIN.execute(actionToExecute);

                        } catch (Throwable t) {

                            // Covers a missing store and any error while scheduling; the cause is
                            // kept inside the reported exception.
                            Console.error(t);

                            notifySubscribers(operation,
                                    null, new Exception("Contact could not be stored", t), callback);
                        }

                    } else {

                        // A 500 reply with "Internal Server Error" reaches the callback as "API
                        // failure: Internal Server Error".
                        notifySubscribers(operation,
                                null, new Exception(
                                        "API failure: " + response.message()), callback);

                    }

                } else {

                    // A null response is reported as a failure with a null result.
                    notifySubscribers(operation,
                            null, new Exception("Contacts were not obtained"), callback);

                }
            }
        });
    }

    @Override
    protected void doNotifySubscribers(
            ApiOperation operation, Object result, Exception e, ApiCallback callback) {

        // An exception wins and the null result sent with it is never inspected.
        if (e != null) {

            callback.onFailure(e);

            return;
        }

        // Only a Contact counts as success; a null body stored without error fails this check and
        // ends in onFailure with an IllegalArgumentException.
        if (result instanceof Contact) {

            Contact data = (Contact) result;

            Console.log("API :: onContact()");

            callback.onSuccess(data);

        } else {

            callback.onFailure(new IllegalArgumentException("Contact data type was expected for '"
                    + operation.getFunction() + "' function"));
        }
    }

    @Override
    public <D> void execute(
            ApiOperation operation, D data, ApiCallback callback)
            throws IllegalArgumentException, IllegalStateException {

        ContactDetailsRequest contactRequest;

        // Checked before subscribing, so an unsupported type throws without registering the
        // callback.
        if (data instanceof ContactDetailsRequest) {

            contactRequest = (ContactDetailsRequest) data;

        } else {

            throw new IllegalArgumentException("Unsupported data: " + data.getClass().getSimpleName());
        }

        String sip = contactRequest.getSip();
        Long contactId = contactRequest.getContactId();

        // The fetch is made only when subscribe returns true; otherwise this method calls nothing
        // on the callback.
        boolean functionExecution = subscribe(operation, callback);

        if (functionExecution) {

            obtain(operation, callback, sip, contactId);
        }
    }
}
