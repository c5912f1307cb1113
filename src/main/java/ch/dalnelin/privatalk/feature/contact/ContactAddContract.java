/*
 * Contract for searching accounts and adding the first match as a contact; the presenter's model
 * is the list of found accounts.
 */
package ch.dalnelin.privatalk.feature.contact;

import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.mvp.BaseView;

import java.util.List;

public interface ContactAddContract {

    interface View extends BaseView {

        /**
         * The presenter calls this with false and a string resource id when the account is already
         * a contact, otherwise with true and 0.
         */
        void showAccountData(boolean active, int status);

        void hideAccountData();

        void showNothingFound();

        void hideNothingFound();

        void clearSearchField();

        void setName(String name);
    }

    interface Presenter extends ch.dalnelin.privatalk.commons.mvp.Presenter<List<Account>, View> {

        void search(String query);

        void addContact();
    }
}
