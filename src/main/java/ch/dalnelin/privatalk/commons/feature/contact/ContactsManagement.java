/*
 * Declares contact operations: lookups by SIP string or account id, emptiness and existence
 * checks, storing one or many contacts, and presence, block-status and delete updates. List,
 * presence and delete calls report through ApiCallback, while the bulk put reports through
 * OnObtain.
 */
package ch.dalnelin.privatalk.commons.feature.contact;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.dalrovia.commons.obtain.OnObtain;

import java.util.List;

public interface ContactsManagement {

    Contact getContact(String sip);

    Contact getContact(long accountId);

    Contact getContactByAccountId(long accountId);

    boolean isEmpty();

    boolean contactWithAccountIdExists(long accountId);

    void put(Contact contact);

    void put(List<Contact> contacts, OnObtain<List<Contact>> callback);

    void getContacts(boolean cached, @Nullable String filter, ApiCallback callback);

    void updatePresence(long accountId, String presence, ApiCallback callback);

    /**
     * Unlike the other updates here, it takes no callback, so callers get no completion signal
     * from it.
     */
    void updateBlockStatus(long accountId, boolean status, String contactId);

    void deleteContact(long accountId, ApiCallback callback);
}
