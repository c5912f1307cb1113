/*
 * Serves contact data either from the shared contacts cache singleton or from the server through
 * one REST executor, and keeps the two in step. Server calls that change state (delete, block)
 * call the same method again with the cache flag set, so the local copy changes only after the
 * server reports success. A contact list fetched from the server is written into the cache before
 * the caller is answered. Every server call needs the SIP username of the user held in the user
 * cache; without a user, getContact, addContact and deleteContact fail through the callback,
 * getContacts falls back to the cache and updateBlockStatus sends the request with an empty user.
 * The synchronous single-contact lookups read the cache whatever their fromCache flag says.
 */
package ch.dalnelin.privatalk.commons.feature.contact.impl;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.feature.contact.ContactsManagement;
import ch.dalnelin.privatalk.commons.feature.contact.ContactsRepository;
import ch.dalnelin.privatalk.commons.feature.login.UserCache;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiFunction;
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation;
import ch.dalnelin.privatalk.commons.rest.executor.RestApiExecutor;
import ch.dalnelin.privatalk.commons.util.Util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

public class ContactsRepositoryImpl implements ContactsRepository {

    /**
     * Every list request that includes blocked contacts carries this same operation identifier,
     * generated once per process; single-contact operations build their identifier from the
     * contact or account id instead.
     */
    private final static UUID includeBlockedOperationIdentifier = UUID.randomUUID();

    private final static UUID notIncludeBlockedOperationIdentifier = UUID.randomUUID();

    /**
     * All server calls of this class go through this executor, which delivers the outcome to the
     * callback it is given.
     */
    private final RestApiExecutor restApiExecutor = new RestApiExecutor();

    /**
     * The server is used only when updateCacheFirst is false and either useCache is false or the
     * cache is empty. For example, useCache true with a filled cache reads the cache, and
     * updateCacheFirst true reads the cache even when it is empty.
     */
    @Override
    public void getContact(
            boolean useCache, long contactId, final ApiCallback callback, boolean updateCacheFirst) {

        if (!updateCacheFirst && (!useCache || getContactsCache().isEmpty())) {

            Console.debug("Retrieving contact with id %d from the server.", contactId);

            User user = getUserCache().get();

            // Without a user there is no SIP to send, so the error is recorded with Crashlytics,
            // reported through the callback, and no request is made.
            if (user == null) {

                IllegalArgumentException exception = new IllegalArgumentException("Null user instance");

                FirebaseCrashlytics.getInstance().recordException(exception);
                callback.onFailure(exception);

                return;
            }

            String sip = user.getSipUsername();

            // The operation identifier repeats the contact id in both halves, so contactId 7 gives
            // 00000000-0000-0007-0000-000000000007. The server result goes straight to the
            // caller's callback and is not written to the cache here.
            restApiExecutor.execute(
                    new ApiOperation(
                            new UUID(contactId, contactId),
                            ApiFunction.OBTAIN_CONTACT
                    ),
                    new ContactDetailsRequest(sip, contactId),
                    callback
            );
        } else {

            Console.debug("Returning contact with id %d from cache.", contactId);

            callback.onSuccess(getContactsCache().getContact(contactId));
        }
    }

    /**
     * Follows the same cache-or-server rule as getContact, with createMinimumChatsFirst in place
     * of updateCacheFirst. The input filter is passed only to cache reads; the server request
     * carries just the SIP, and that path answers with the whole list as the cache returns it
     * after storing.
     */
    @Override
    public void getContacts(
            boolean fromCache,
            boolean includeBlocked,
            String input,
            final ApiCallback callback,
            boolean createMinimumChatsFirst
    ) {

        Console.log("%s START", "Get contacts ::");

        if (!createMinimumChatsFirst && (!fromCache || getContactsCache().isEmpty())) {

            Console.log("%s Getting contact list from the API with filter '%s'",
                    "Get contacts ::", input);

            User user = getUserCache().get();

            // Unlike the other server paths, a missing user does not fail here; the call degrades
            // to a cache read with the same filter and callback.
            if (user == null) {

                final var exception = new IllegalArgumentException("Null user instance");
                Console.warning(exception);
                getContactsCache().getContacts(includeBlocked, input, callback);
                return;
            }

            String sip = user.getSipUsername();

            // TextUtils.isEmpty is true for both null and "", so either case fails before any
            // request is sent.
            if (TextUtils.isEmpty(sip)) {

                callback.onFailure(new IllegalArgumentException("SIP is empty"));

                Console.error("%s ERROR: No SIP available", "Get contacts ::");

                return;
            }

            Console.log("%s RETRIEVING CONTACTS", "Get contacts ::");

            // includeBlocked selects both the shared operation identifier and the API function, so
            // the two always match.
            restApiExecutor.execute(
                    new ApiOperation(
                            includeBlocked ? includeBlockedOperationIdentifier :
                                    notIncludeBlockedOperationIdentifier,
                            includeBlocked ? ApiFunction.OBTAIN_CONTACTS_WITH_BLOCKED :
                                    ApiFunction.OBTAIN_CONTACTS_WITHOUT_BLOCKED
                    ),
                    sip,
                    new ApiCallback() {

                        @Override
                        public void onFailure(@NonNull Throwable error) {

                            Console.error("%s RETRIEVING FAILED: %s",
                                    "Get contacts ::", error.getMessage());

                            callback.onFailure(error);
                        }

                        @Override
                        public  <RES> void onSuccess(RES result) {

                            Console.log("%s RETRIEVING END", "Get contacts ::");

                            // Only the container type is checked; the elements are assumed to be
                            // Contact instances.
                            if (result instanceof List) {

                                @SuppressWarnings("unchecked")
                                List<Contact> list = (List<Contact>) result;

                                Console.log("%s Size: %d", "Get contacts ::", list.size());

                                Console.log("%s START", "Get contacts :: CACHING ::");

                                // The list is stored before the caller hears anything, so a caller
                                // that reads the cache right after success sees the new data. The
                                // caller receives the list passed back by the cache, not the raw
                                // server result.
                                ContactsCacheSingletonImpl.INSTANCE.put(list, new OnObtain<>() {

                                    @Override
                                    public void onCompleted(List<Contact> obtained) {

                                        Console.log("%s END: %d",
                                                "Get contacts :: CACHING ::",
                                                obtained.size()
                                        );

                                        callback.onSuccess(obtained);
                                    }

                                    @Override
                                    public void onFailure(@NonNull Throwable error) {

                                        Console.error("%s FAILURE: %s",
                                                "Get contacts :: CACHING ::",
                                                error.getMessage()
                                        );

                                        // The caching error is wrapped so that the original
                                        // becomes the cause of the reported exception.
                                        callback.onFailure(new Exception(error));
                                    }
                                });
                            } else {

                                Throwable error =
                                        new IllegalArgumentException("Invalid data type " +
                                                "received for the obtained contacts");

                                Console.error("%s RETRIEVING FAILED: %s",
                                        "Get contacts ::",
                                        error.getMessage()
                                );

                                callback.onFailure(error);
                            }
                        }
                    }
            );
        } else {

            Console.log("%s Getting contact list from the cache with filter '%s'",
                    "Get contacts ::", input);

            getContactsCache().getContacts(includeBlocked, input, callback);
        }
    }

    /**
     * fromCache is ignored; this lookup always reads the cache.
     */
    @Override
    public Contact getContact(String sip, boolean fromCache) {

        Console.debug("Retrieving contact with SIP id %s from cache.", sip);

        return getContactsCache().getContact(sip);
    }

    /**
     * Resolves each contact id parsed from the chat through ContactsManager, skipping ids that
     * resolve to null or throw, so the result can be shorter than the id list or empty, but never
     * null. The from string only labels the parse call for tracing.
     */
    @Override
    public List<Contact> getContacts(
            ChatEntity chat, boolean fromCache, String from) {

        List<Contact> out = new LinkedList<>();

        List<Long> contacts =
                chat.takeContactIdsParsed("Contacts.Repository.getContacts(" +
                        "from='" + from + "')" + ".forChat");

        for (Long id : contacts) {

            try {

                Contact contact =
                        ContactsManager.Companion.obtain().obtain().getById(id);

                if (contact != null) {

                    out.add(contact);
                }

            } catch (Exception e) {

                Console.error("Failed to retrieve contact with id: " + id, e);
            }
        }

        return out;
    }

    /**
     * Package-private, so instances are made inside this package, for example by the singleton
     * enum.
     */
    ContactsRepositoryImpl() {

        super();
    }

    private ContactsManagement getContactsCache() {

        return ContactsCacheSingletonImpl.INSTANCE;
    }

    private Context getContext() {

        return ContextProviderImpl.INSTANCE.getContext();
    }

    private UserCache getUserCache() {

        return UserCacheSingletonImpl.INSTANCE;
    }

    /**
     * The cache is not updated here; the server result is passed unchanged to the caller's
     * callback.
     */
    @Override
    public void addContact(final long accountId, final ApiCallback callback) {

        Console.debug("Adding contact with account id %d to contact list.", accountId);

        User user = getUserCache().get();

        if (user == null) {

            IllegalArgumentException exception = new IllegalArgumentException("Null user instance");
            FirebaseCrashlytics.getInstance().recordException(exception);
            callback.onFailure(exception);

            return;
        }

        String sip = user.getSipUsername();
        String deviceId = Util.getDeviceId(getContext());

        restApiExecutor.execute(
                new ApiOperation(
                        new UUID(accountId, accountId),
                        ApiFunction.ADD_CONTACT
                ),
                new ContactAddRequest(sip, accountId, deviceId),
                callback
        );
    }

    /**
     * With cache true only the local copy is removed. With cache false the server delete runs
     * first, and only on success does this method call itself with cache true, so the cache delete
     * answers the caller; on server failure the cache is left unchanged.
     */
    @Override
    public void deleteContact(
            boolean cache,
            final long contactId,
            ApiCallback callback) {

        if (cache) {
            Console.debug("Deleting contact with id %d locally.", contactId);

            getContactsCache().deleteContact(contactId, callback);
        } else {
            Console.debug("Deleting contact with id %d on the server.", contactId);

            User user = getUserCache().get();

            if (user == null) {

                IllegalArgumentException exception = new IllegalArgumentException("Null user instance");

                FirebaseCrashlytics.getInstance().recordException(exception);
                callback.onFailure(exception);

                return;
            }

            String sip = user.getSipUsername();
            String deviceId = Util.getDeviceId(getContext());

            restApiExecutor.execute(
                    new ApiOperation(
                            new UUID(contactId, contactId),
                            ApiFunction.DELETE_CONTACT
                    ),
                    new ContactDeleteRequest(sip, contactId, deviceId),
                    new ApiCallback() {

                        @Override
                        public  <RES> void onSuccess(RES result) {
                            Console.debug("Contact has been removed");

                            deleteContact(true, contactId, callback);
                        }

                        @Override
                        public void onFailure(@NonNull Throwable error) {
                            Console.error(error);

                            callback.onFailure(error);
                        }
                    }
            );
        }
    }

    /**
     * fromCache is ignored; this lookup always reads the cache.
     */
    @Override
    public Contact getContactByAccountId(
            final Long accountId, boolean fromCache) {

        Console.debug("Retrieving contact with account id %d from cache.", accountId);


        return getContactsCache().getContactByAccountId(accountId);
    }

    /**
     * fromCache is ignored; this lookup always reads the cache.
     */
    @Override
    public Contact getContactById(
            final Long contactId, boolean fromCache) {

        Console.debug("Retrieving contact with contact id %d from cache.", contactId);

        return getContactsCache().getContact(contactId);
    }

    /**
     * Completes synchronously from the chat itself; fromCache is unused and the flag is handed to
     * the chat.
     */
    @Override
    public void getLastMessage(
            ChatEntity chat, final OnObtain<MessageEntity> callback, boolean fromCache, boolean createMinimumGroupsFirst) {

        callback.onCompleted(chat.getLastMessage(createMinimumGroupsFirst));
    }

    /**
     * The work runs on the main executor. The cache path answers with the value of
     * contactWithAccountIdExists. The other path does not test accountId: it requests the full
     * list, blocked contacts included, and the callback receives whatever getContacts delivers,
     * read from the cache when createMinimumGroupsFirst is true.
     */
    @Override
    public void inContactList(
            final boolean fromCache, final long accountId, final ApiCallback callback, boolean createMinimumGroupsFirst) {

        final var repo = this;

        try {

            Executor.MAIN.execute((Runnable) () -> {

                if (fromCache) {

                    Console.debug("Checking whether contact with account id %d exists in cache.", accountId);

                    callback.onSuccess(repo.getContactsCache().contactWithAccountIdExists(accountId));
                } else {

                    Console.debug("Checking whether contact with account id %d exists on the server.", accountId);

                    repo.getContacts(false, true, null, callback, createMinimumGroupsFirst);
                }
            });

        } catch (RejectedExecutionException e) {

            // If the main executor refuses the task, the caller still gets an answer through
            // onFailure.
            callback.onFailure(e);
        }
    }

    /**
     * The server path sends the block request and, on success, calls this method again with cache
     * true, so the local status changes only after the server accepts it. The cache path runs on
     * the main executor and finishes by passing the updated contact from the cache to the
     * callback.
     */
    @Override
    public void updateBlockStatus(
            boolean cache,
            boolean isBlocked,
            final long contactId,
            final String blocker, final ApiCallback callback) {

        if (cache) {

            Runnable runnable = () -> {
                Console.debug("Setting block status %s for contact %s and blocker %s locally.", isBlocked, contactId, blocker);

                // Blocking first deletes every chat with the contact; unblocking deletes nothing
                // and restores nothing.
                if (isBlocked) {
                    try {
                        // The map keys are the chat ids passed to delete below.
                        Map<Long, ?> toDelete = SekurDataManager.Companion.obtain().obtain().getChats().getContactChats(contactId);

                        if (!toDelete.isEmpty()) {
                            for (long id : toDelete.keySet()) {
                                SekurDataManager.Companion.obtain().obtain().getChats().delete(id, "repo.updateBlockStatus", true);
                            }
                        }
                    } catch (Exception e) {
                        // A failed chat deletion is only logged; the block status is still applied
                        // and success is still reported.
                        Console.error("Failed to delete chats for contact %d: %s", contactId, e.getMessage());
                    }
                }

                getContactsCache().updateBlockStatus(contactId, isBlocked, blocker);

                Contact contact = ContactsCacheSingletonImpl.INSTANCE.getContact(contactId);

                callback.onSuccess(contact);
            };

            Executor.MAIN.execute( runnable  );

        } else {

            Console.debug("%s contact %d on server.", isBlocked ? "Blocking" : "Unblocking",contactId);

            User user = getUserCache().get();

            // Here a missing user is only recorded; an empty User stands in so the request is
            // still sent with that user's SIP value.
            if (user == null) {

                Console.error("Preventing null user instance.");
                user = new User();
                IllegalArgumentException exception = new IllegalArgumentException("Null user instance");

                FirebaseCrashlytics.getInstance().recordException(exception);
            }

            String sip = user.getSipUsername();
            String deviceId = Util.getDeviceId(getContext());

            restApiExecutor.execute(
                    new ApiOperation(
                            new UUID(contactId, contactId),
                            ApiFunction.BLOCK_CONTACT
                    ),
                    new ContactBlockRequest(sip, isBlocked, contactId, deviceId),
                    new ApiCallback() {

                        @Override
                        public  <RES> void onSuccess(RES result) {
                            updateBlockStatus(true, isBlocked, contactId, blocker, callback);
                        }

                        @Override
                        public void onFailure(@NonNull Throwable error) {
                            callback.onFailure(error);
                        }
                    }
            );
        }
    }

    /**
     * Presence is updated in the cache only; no server call is made and the cache answers the
     * callback.
     */
    @Override
    public void updatePresence(
            long contactId, String presence, ApiCallback callback) {

        Console.debug("Updating presence for contact %d to %s.", contactId, presence);

        getContactsCache().updatePresence(contactId, presence, callback);
    }
}
