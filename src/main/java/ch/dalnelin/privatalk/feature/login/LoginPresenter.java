/*
 * Runs the login flow behind the login screen. login() checks connectivity on the MAIN executor,
 * then runs loginAction on the UI executor. loginAction validates both fields, saves the
 * credentials, stores the LoginData model, and then either logs in through LoginAccess or, with no
 * network, loads contacts from ContactsRepositorySingletonImpl for an OfflineUser. Both paths end
 * in the same contacts callback. On success it starts SIP registration and opens onboarding or
 * home, passing the chatId set by loginAndShowChat. On failure, onLoginFailed hides progress and
 * broadcasts the failure.
 */
package ch.dalnelin.privatalk.feature.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.SekurApplication;
import ch.dalnelin.privatalk.activity.login.LoginHelper;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.OfflineUser;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.data.LoginData;
import ch.dalnelin.privatalk.commons.mvp.BasePresenter;
import ch.dalnelin.privatalk.commons.rest.exception.ForbiddenAccessException;
import ch.dalnelin.privatalk.commons.sip.data.SIPError;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.commons.util.broadcast.BroadcastsUtil;
import ch.dalnelin.privatalk.feature.login.access.LoginAccess;
import ch.dalnelin.privatalk.feature.login.access.LoginAccessContactsCallback;
import ch.dalnelin.privatalk.navigation.Navigator;

import com.dalrovia.commons.data.Storage;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.List;
import java.util.UUID;

import kotlin.Pair;

public class LoginPresenter extends BasePresenter<LoginData, LoginContract.View> implements LoginContract.Presenter {

    /**
     * Stays null unless loginAndShowChat sets it, and is never reset, so later logins on the same
     * presenter still open that chat.
     */
    Long chatId = null;
    private final Runnable loginAction = () -> {

        LoginContract.View view = view();

        // A fresh id for each attempt, passed to LoginAccess.login.
        UUID entry = UUID.randomUUID();

        if (view == null) {

            return;
        }

        String username = view.getUsername();

        // Username is checked before password, so at most one field error appears per attempt.
        if (TextUtils.isEmpty(username)) {

            view.showUsernameError(R.string.int_label_wrongUsername);

            return;
        }

        String password = view.getPassword();

        if (TextUtils.isEmpty(password)) {

            view.showPasswordError(R.string.int_label_wrongPassword);

            return;
        }

        // Every later failure path hides this progress, mostly through onLoginFailed.
        view.showProgress(R.string.msg_login);

        Executor.MAIN.execute(() -> {

            // Credentials are saved before any network call; if saving fails, the attempt stops
            // before the model is set.
            boolean credentialsSaved = new LoginHelper().save(new Pair<>(username, password));

            if (credentialsSaved) {

                Console.log("User. and pass. saving results: %b. %b", username != null, password != null);
            }
            else {

                IllegalStateException exc = new IllegalStateException("Could not save the credentials");

                Console.error(exc);

                onLoginFailed(view, exc);

                return;
            }

            setModel(new LoginData(username, password));

            LoginAccess loginAccess = new LoginAccess();

            LoginAccessContactsCallback runnable = new LoginAccessContactsCallback() {

                @Override
                public void onFailure(@NonNull Throwable thr) {
                    Console.error(thr);
                    onLoginFailed(view, thr);
                }

                @Override
                public <C_RES> void onSuccess(C_RES data) {
                    // The callback's own user field; the offline branch fills it through setUser
                    // before fetching contacts.
                    User user = this.user;
                    if (user == null) {
                        IllegalStateException exc = new IllegalStateException("Null user received");
                        Console.error(exc);
                        onLoginFailed(view, exc);
                        return;
                    }
                    // Only a List counts as success, and an empty list is accepted; any other data
                    // fails with "Null contacts received".
                    if (data instanceof List) {
                        // Registration is started without waiting for it; its result is only
                        // logged, and navigation goes ahead either way.
                        SekurApplication.startRegisterAction(
                                user.getSipUsername(),
                                user.getSipPassword(),
                                isSuccessful -> {
                                    if (isSuccessful) {
                                        Console.log("Registration completed with success");
                                    } else {
                                        Console.error("Registration failed");
                                    }
                                });
                        new Handler(Looper.getMainLooper()).post(() -> {

                            // The view is read again here because the presenter may have been
                            // unbound since the attempt began; closeView below uses this fresh
                            // reference.
                            LoginContract.View view = LoginPresenter.this.view();

                            if (view != null) {

                                view.hideProgress();
                            }

                            Executor.MAIN.execute(() -> {
                                // FIRST_RUN defaults to true when unset, so the first successful
                                // login opens onboarding and clears the flag; later logins open
                                // home with chatId.
                                if (Storage.INSTANCE.get(Const.FIRST_RUN, Boolean.TRUE, "LoginPresenter.loginAction")) {
                                    Storage.INSTANCE.put(Const.FIRST_RUN, false);
                                    Navigator.startOnBoardingActivity(ContextProviderImpl.INSTANCE.getContext());
                                } else {
                                    Navigator.startHomeActivity(ContextProviderImpl.INSTANCE.getContext(), chatId, null, null);
                                }

                                Executor.UI.execute(() -> {
                                    if (view != null) {
                                        view.closeView();
                                    }
                                });
                            });
                        });
                        return;
                    }
                    IllegalStateException exc = new IllegalStateException("Null contacts received");
                    Console.error(exc);
                    onLoginFailed(view, exc);
                }
            };

            Executor.MAIN.execute(() -> {
                // Online, the two progress callbacks swap the progress text to contact loading or,
                // if fetching fails, hide it and show an error without the failure broadcast.
                if (NetworkUtil.isNetworkAvailable()) {
                    loginAccess.login(username, password,
                            () -> view.showProgress(R.string.msg_loading_contacts),
                            () -> {
                                view.hideProgress();
                                view.showError(R.string.message_fetch_data_failed);
                            }, new LoginAccess.LoginFailureCallback() {
                                // Both failure overloads go to onLoginFailed; the no-argument one
                                // gets a generic IllegalStateException.
                                @Override
                                public void run(Throwable exc) {
                                    onLoginFailed(view, exc);
                                }

                                @Override
                                public void run() {
                                    onLoginFailed(view, new IllegalStateException("Login has failed"));
                                }
                            }, entry, runnable);
                } else {
                    // Offline, the same callback gets an OfflineUser so that onSuccess still finds
                    // a non-null user.
                    OfflineUser offlineUser = new OfflineUser();
                    runnable.setUser(offlineUser);
                    ContactsRepositorySingletonImpl.INSTANCE.getContacts(false, true, null, runnable, true);
                }
            });
        });
    };

    public LoginPresenter(Context context) {
        this.context = context;
    }

    /**
     * May be called from any thread; it posts to the main looper, and the broadcast flag is true
     * only for ForbiddenAccessException.
     */
    final void onLoginFailed(LoginContract.View view, Throwable exc) {

        new Handler(Looper.getMainLooper()).post(() -> {

            if (view != null) {

                view.hideProgress();
            }

            Console.error(exc);

            BroadcastsUtil.INSTANCE.loginFails(exc instanceof ForbiddenAccessException);
        });
    }

    @Override
    public void login() {

        Executor.MAIN.execute(() -> {

            // When offline, only a toast is shown and loginAction does not run.
            if (NetworkUtil.isOffline()) {

                Executor.UI.execute(() -> Toast.makeText(context, R.string.message_no_network_connected, Toast.LENGTH_SHORT).show());
            }
            else {

                Executor.UI.execute(loginAction);
            }
        });
    }

    @Override
    public void loginAndShowChat(long id) {

        Console.debug("Performing login and will display messages from chat %d when login " +
                "sequence is done.", id);

        // Stored before login() so the success path can pass it to the home screen.
        this.chatId = id;
        login();
    }

    @Override
    public void onSIPError(SIPError error) {

        // Hides progress and shows a generic error, but unlike onLoginFailed it sends no
        // broadcast.
        LoginContract.View view = view();

        if (view != null) {

            view.hideProgress();
            view.showError(R.string.error_could_not_login);
        }
    }

    @Override
    protected void preViewUnbind() {
        // N/A
    }

    @Override
    protected void updateView() {
        // N/A
    }

    @Override
    protected void postViewBind() {
        // N/A
    }
}
