/*
 * The MVP contract for creating a chat: the presenter creates a chat from a set of account ids,
 * and the view displays the contact list.
 */
package ch.dalnelin.privatalk.feature.chat;

import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.mvp.BaseView;

import java.util.List;
import java.util.Set;

public interface CreateChatContract {

    interface Presenter extends ch.dalnelin.privatalk.commons.mvp.Presenter<List<Contact>, View> {

        void createChat(Set<Long> accountIds);
    }

    interface View extends BaseView {

        void displayContactList(List<Contact> contacts);
    }
}
