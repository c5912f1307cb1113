package ch.dalnelin.privatalk.feature.login;

import androidx.annotation.StringRes;

import ch.dalnelin.privatalk.commons.feature.login.data.LoginData;
import ch.dalnelin.privatalk.commons.mvp.BaseView;

/**
 * The contract between the login view and the presenter.
 */
public interface LoginContract {

    /**
     * The presenter's model is LoginData and its view is the View below.
     */
    interface Presenter extends ch.dalnelin.privatalk.commons.mvp.Presenter<LoginData, View> {

        /**
         * Login using username and password.
         */
        void login();

        /**
         * Login and move to chat(id) after successful login.
         * @param id id of the chat to display
         */
        void loginAndShowChat(long id);
    }

    /**
     * Field errors are passed as string resource ids, one error call for each field.
     */
    interface View extends BaseView {

        /**
         * Get the value of the username field.
         */
        String getUsername();

        /**
         * Get the value of the password field.
         */
        String getPassword();

        /**
         * Shows an error with a given mMessageId string resource.
         *
         * @param mMessageId string resource id
         */
        void showUsernameError(@StringRes int mMessageId);

        /**
         * Shows an error with a given mMessageId string resource.
         *
         * @param mMessageId string resource id
         */
        void showPasswordError(@StringRes int mMessageId);
    }
}
