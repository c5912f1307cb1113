/*
 * A contact list for one chat's members, built on ContactListAdapter. It hides contact status,
 * lets every row be hidden, and appends a localized owner label to the name of the member whose
 * account id matches the chat owner. The context given at construction supplies that label.
 */
package ch.dalnelin.privatalk.feature.chat;

import android.content.Context;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.feature.contact.ContactListAdapter;
import ch.dalnelin.privatalk.feature.contact.ContactListItemActions;
import ch.dalnelin.privatalk.fragment.ContactRequestCallback;

import java.util.List;

public class ChatContactListAdapter extends ContactListAdapter {

    private final Context context;

    private final ChatEntity chat;

    public ChatContactListAdapter(
            List<Contact> data,
            ContactRequestCallback requestCallback,
            ChatEntity chat,
            Context context,
            ContactListItemActions actions) {

        super(data, requestCallback, actions);

        this.chat = chat;
        this.context = context;
    }

    /**
     * Status is never shown in chat member lists, whatever the contact's state.
     */
    @Override
    protected boolean canShowContactStatus() {

        return false;
    }

    /**
     * Returns false when the contact, its account id, the chat or the owner is null, so a
     * partially loaded chat simply gets no owner label.
     */
    private boolean isChatOwner(Contact contact) {

        if (contact != null && contact.getAccountId() != null) {

            long contactAccountId = contact.getAccountId();

            if (chat != null) {

                if (chat.owner != null) {

                    // The long is autoboxed for equals, so the result is true only when owner
                    // equals a Long of the same value. For example, owner 42 and account id 42
                    // gives true.
                    return chat.owner.equals(contactAccountId);
                }
            }
        }

        return false;
    }

    /**
     * For the owner, the name becomes the base name, a space and the group_owner string. Every
     * other member gets the unchanged base name.
     */
    @Override
    protected String getFullName(Contact contact) {

        String name = super.getFullName(contact);

        if (isChatOwner(contact)) {

            return name + " " + this.context.getString(R.string.group_owner);
        }

        return name;
    }

    @Override
    protected boolean canHide(Contact contact) {

        return true;
    }
}
