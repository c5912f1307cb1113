/*
 * Holds one ContactsRepositoryImpl behind an enum singleton and forwards every call to it with its
 * arguments unchanged, so all callers through INSTANCE share that repository and its REST
 * executor.
 */
package ch.dalnelin.privatalk.commons.feature.contact.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.feature.contact.ContactsRepository;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.dalrovia.commons.obtain.OnObtain;

import java.util.List;

public enum ContactsRepositorySingletonImpl implements ContactsRepository {

    INSTANCE;

    /**
     * Created once when the enum constant is initialised and never replaced.
     */
    private final ContactsRepository contactsRepository;

    ContactsRepositorySingletonImpl() {

        contactsRepository = new ContactsRepositoryImpl();
    }

    /**
     * The last flag arrives in the delegate as updateCacheFirst; when it is true the contact is
     * read from the cache, never from the server.
     */
    @Override
    public void getContact(
            boolean fromCache, long contactId, ApiCallback callback, boolean createMinimumGroupsFirst) {

        contactsRepository.getContact(
                fromCache, contactId, callback, createMinimumGroupsFirst
        );
    }

    /**
     * The last flag arrives in the delegate as createMinimumChatsFirst; when it is true the list
     * is read from the cache even if fromCache is false.
     */
    @Override
    public void getContacts(
            boolean fromCache,
            boolean includeBlocked,
            String input,
            @NonNull ApiCallback callback,
            boolean createMinimumGroupsFirst) {

        contactsRepository.getContacts(
                fromCache, includeBlocked, input, callback, createMinimumGroupsFirst);
    }

    @Override
    public Contact getContact(
            String id, boolean fromCache) {

        return contactsRepository.getContact(id, fromCache);
    }

    /**
     * The delegate always builds a new list, empty when no contact resolves, which matches the
     * NonNull marker.
     */
    @NonNull
    @Override
    public List<Contact> getContacts(
            ChatEntity chat, boolean fromCache, String from) {

        return contactsRepository.getContacts(chat, fromCache, from);
    }

    @Override
    public void addContact(
            long accountId, ApiCallback callback) {

        contactsRepository.addContact(accountId, callback);
    }

    /**
     * With cache false the delegate deletes on the server first and removes the local copy only
     * after success.
     */
    @Override
    public void deleteContact(
            boolean cache, long contactId, ApiCallback callback) {

        contactsRepository.deleteContact(cache, contactId, callback);
    }

    @Override
    public Contact getContactByAccountId(
            Long accountId, boolean fromCache) {

        return contactsRepository.getContactByAccountId(accountId, fromCache);
    }

    @Override
    public Contact getContactById(Long contactId, boolean fromCache) {

        return contactsRepository.getContactById(contactId, fromCache);
    }

    @Override
    public void getLastMessage(ChatEntity chat, OnObtain<MessageEntity> callback, boolean fromCache, boolean createMinimumGroupsFirst) {

        contactsRepository.getLastMessage(chat, callback, fromCache, createMinimumGroupsFirst);
    }

    @Override
    public void inContactList(boolean fromCache, long accountId, @Nullable ApiCallback callback, boolean createMinimumGroupsFirst) {

        contactsRepository.inContactList(fromCache, accountId, callback, createMinimumGroupsFirst);
    }

    /**
     * With cache false the delegate sends the server request and applies the local status only
     * after it succeeds.
     */
    @Override
    public void updateBlockStatus(boolean cache, boolean isBlocked, long contactId, String blocker, ApiCallback callback) {

        contactsRepository.updateBlockStatus(cache, isBlocked, contactId, blocker, callback);
    }

    @Override
    public void updatePresence(long contactId, String presence, ApiCallback callback) {

        contactsRepository.updatePresence(contactId, presence, callback);
    }
}
