/*
 * Declares the data-layer contract for contacts. Lookups by SIP, chat or account id return a
 * Contact or list directly. Fetches, additions, deletions, contact-list checks, presence and block
 * updates report through ApiCallback, and the last message of a chat arrives through OnObtain.
 * Most methods take a cached flag, and some also take remote or strictMode flags.
 */
package ch.dalnelin.privatalk.commons.feature.contact;

import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.dalrovia.commons.obtain.OnObtain;

import java.util.List;

public interface ContactsRepository {

    Contact getContact(String sip, boolean cached);

    void getContact(boolean remote, long accountId, ApiCallback callback, boolean cached);

    void getContacts(boolean cached, boolean customBlock, String filter, ApiCallback callback, boolean strictMode);

    List<Contact> getContacts(ChatEntity chat, boolean blocked, String sip);

    /**
     * Takes a boxed Long, unlike the long used by addContact and deleteContact, so null can be
     * passed; the interface sets no rule for it.
     */
    Contact getContactByAccountId(Long accountId, boolean cached);

    void addContact(long accountId, ApiCallback callback);

    void deleteContact(boolean cached, long accountId, ApiCallback callback);

    Contact getContactById(Long accountId, boolean blocked);

    void inContactList(boolean cached, long accountId, ApiCallback callback, boolean strictMode);

    void updatePresence(long accountId, String presence, ApiCallback callback);

    void getLastMessage(ChatEntity chat, OnObtain<MessageEntity> callback, boolean remote, boolean cached);

    void updateBlockStatus(boolean cached, boolean status, long contactId, String roomId, ApiCallback remoteCallback);
}
