/*
 * An entry in the share list that wraps either a contact or a chat. It supplies the row's title,
 * its id and its sort order. The constructor that was used decides isContact, and the other field
 * stays null. The title feeds both the row label and compareTo, so sorting recomputes every title.
 */
package ch.dalnelin.privatalk.feature.share;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;

import com.dalrovia.commons.logging.Console;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ShareItem implements Comparable<ShareItem> {

    @Override
    public int compareTo(@NonNull ShareItem o) {
        // Orders titles alphabetically without regard to case by lowercasing both. For unnamed
        // chats each comparison repeats the contacts lookup in getTitle.
        return getTitle().toLowerCase().compareTo(o.getTitle().toLowerCase());
    }

    private Contact contact;
    private ChatEntity chatEntity;

    public ShareItem(Contact contact) {
        this.contact = contact;
    }

    public ShareItem(ChatEntity chatEntity) {
        this.chatEntity = chatEntity;
    }

    public ChatEntity getChatEntity() {
        return chatEntity;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * A valid contact id comes before the chat id; if neither is valid, IllegalArgumentException
     * is thrown.
     */
    public long getId() throws IllegalArgumentException {

        if (contact != null && contact.getId() != null && contact.hasValidId()) {
            return contact.getId();
        } else if (chatEntity != null && chatEntity.getId() != null && chatEntity.hasValidId()) {
            return chatEntity.getId();
        } else {

            throw new IllegalArgumentException("Invalid ID");
        }
    }

    public String getTitle() {

        String title;

        if (contact != null) {

            // Uses the first name alone when there is no last name, otherwise "first last" with a
            // null first name treated as empty, e.g. null and "Doe" give " Doe", trimmed to "Doe".
            // If the result is empty, the username is used.
            String fullName = TextUtils.isEmpty(contact.getLastName()) ? contact.getFirstName()
                    : Objects.toString(contact.getFirstName(), "") + " " + contact.getLastName();

            title = fullName.trim();

            if (TextUtils.isEmpty(title)) {

                title = contact.getUsername();
            }

        } else {

            // The participant count is used only for the "+ n" suffix below.
            int contactSize = chatEntity.takeContactIdsParsed("shareItem").size();

            // A chat alias, when set, wins over any name built from contacts.
            title = chatEntity.alias;

            if (TextUtils.isEmpty(title)) {

                List<Contact> contacts = new LinkedList<>();

                if (chatEntity != null && chatEntity.getId() != null && chatEntity.hasValidId()) {

                    Map<Long, Contact> con = null;

                    try {

                        con = ContactsManager.Companion.
                                obtain().obtain().getContactsByChatId(chatEntity.getId());

                    } catch (Throwable e) {

                        Console.error(e);
                    }

                    if (con != null) {
                        contacts.addAll(con.values());
                    }

                }

                if (!contacts.isEmpty()) {

                    Contact contact = contacts.get(0);

                    title = TextUtils.isEmpty(contact.getLastName()) ? contact.getFirstName()
                            : Objects.toString(contact.getFirstName(), "") + " " + contact.getLastName();

                    // e.g. a chat with three contact ids whose first contact is "Ann Lee" becomes
                    // "Ann Lee + 2".
                    if (contactSize > 1) {

                        title += " + " + (contactSize - 1);
                    }

                } else {
                    // With no contacts resolved the title is empty, which sorts ahead of every
                    // named entry.
                    Console.error("No contacts for chat.");
                    title = "";
                }
            }
        }

        return title;
    }

    public boolean isContact() {

        return contact != null;
    }
}
