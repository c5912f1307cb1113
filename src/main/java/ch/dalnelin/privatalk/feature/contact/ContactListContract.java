/*
 * Contract for the contact list screen. The presenter's model is the contact list. The view
 * displays the list, adds, removes and updates single contacts, and cancels its filter.
 */
package ch.dalnelin.privatalk.feature.contact;

import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.mvp.BaseView;

import java.util.List;

public interface ContactListContract {

    interface View extends BaseView {

        void displayContactList(List<Contact> contactList);

        void cancelFilter();

        void addContact(Contact contact);

        void removeContact(long contactId);

        void updateContact(Contact contact);
    }

    interface Presenter extends ch.dalnelin.privatalk.commons.mvp.Presenter<List<Contact>, View> {

        void refreshContactList();

        void filterContactList(String query);

        void onShowBlockedContactsToggled(boolean show);
    }
}
