/*
 * Searches accounts through AccountsSearchUseCase and keeps the returned list as the model.
 * updateView looks only at the first account. It shows nothing found when the list is empty, when
 * the account is the signed-in user's own SIP username, or when it is blocked. Otherwise it shows
 * the account's name and asks the contacts repository whether the account is already a contact.
 * addContact sends that first account's id to the repository, and contactAddCallback reports the
 * outcome on the main thread.
 */
package ch.dalnelin.privatalk.feature.contact;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.feature.contact.add.impl.AccountsSearchUseCase;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.mvp.BasePresenter;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.sip.data.SIPError;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.List;
import java.util.Objects;

public class ContactAddPresenter
        extends BasePresenter<List<Account>, ContactAddContract.View>
        implements ContactAddContract.Presenter, AccountsSearchUseCase.Callbacks {

    /**
     * Runs the remote search; results come back to this presenter, which implements
     * AccountsSearchUseCase.Callbacks.
     */
    private final AccountsSearchUseCase accountsSearchUseCase;

    public ContactAddPresenter(Context context, AccountsSearchUseCase accountsSearchUseCase) {

        super();

        this.context = context;
        this.accountsSearchUseCase = accountsSearchUseCase;
    }

    @Override
    protected void preViewUnbind() {

    }

    @Override
    protected void postViewBind() {

    }

    /**
     * Earlier results are hidden and progress is shown before the search starts, so old account
     * data is not visible while waiting; onAccountListReceived hides the progress again.
     */
    @Override
    public void search(String query) {

        ContactAddContract.View view = view();

        if (view != null) {

            view.hideAccountData();
            view.hideNothingFound();
            view.showProgress(R.string.progress_contact_search);
        }

        // The Observer is built around this presenter, so its Callbacks methods below receive the
        // outcome.
        accountsSearchUseCase.execute(

                new AccountsSearchUseCase.Observer(this), query
        );
    }

    @Override
    public void onAccountListReceived(List<Account> accounts) {

        ContactAddContract.View view = view();

        if (view != null) {

            view.hideProgress();
        }

        // Becomes the model that updateView and addContact read; both use only index 0.
        setModel(accounts);
    }

    /**
     * Logs the failure and shows a generic search error; the previous model is left unchanged.
     */
    @Override
    public void onAccountListError(Throwable e) {

        Console.error(e);

        ContactAddContract.View view = view();

        if (view != null) {

            view.showError(R.string.error_search_error);
        }
    }

    @Override
    public void onSIPError(SIPError sipError) {

    }

    /**
     * Adds only the first account of the model; a null id, or one that fails hasValidId, is logged
     * and nothing is sent.
     */
    @Override
    public void addContact() {

        Account account;

        // The assignment inside the condition reads the first account once; this requires the
        // model to hold at least one account.
        if (model != null && (account = model.get(0)) != null) {

            Long id = account.getId();

            if (id != null && account.hasValidId()) {

                ContactAddContract.View view = view();

                if (view != null) {

                    view.showProgress(R.string.progress_contact_add);
                }

                // The outcome arrives in contactAddCallback, whose success branch hides the
                // progress shown above.
                ContactsRepositorySingletonImpl.INSTANCE.addContact(id, contactAddCallback);

                return;
            }
        }

        Console.error("Could not obtain proper ID to add contact");
    }

    @Override
    protected void updateView() {

        // An empty result shows the nothing-found state directly, without the user lookup.
        if (model.isEmpty()) {

            ContactAddContract.View view = view();

            if (view != null) {

                view.hideAccountData();
                view.showNothingFound();
            }

            return;
        }

        Account account = model.get(0);

        // The signed-in user is looked up on Executor.MAIN, and every view update after it is
        // posted to Executor.UI.
        Executor.MAIN.execute(() -> {

            // The same offline flag goes to the user lookup and to the contact-list check further
            // down.
            boolean offline = NetworkUtil.isOffline();
            User user = UserRepositorySingletonImpl.INSTANCE.getUser(offline);

            // Without a user the own-account check cannot be made, so the error is logged,
            // recorded in Crashlytics and the screen is closed.
            if (user == null) {

                IllegalStateException exc = new IllegalStateException("Null user instance");

                Console.error(exc);

                FirebaseCrashlytics.getInstance().recordException(exc);

                ContactAddContract.View view = view();

                if (view != null) {

                    Executor.UI.execute(view::closeView);
                }

                return;
            }

            Executor.UI.execute(() -> {

                String sipAddress = user.getSipUsername();

                // Both the user's own account and a blocked account are treated like an empty
                // result, leaving no account data to add.
                if (account.sip.equals(sipAddress) || account.isBlocked()) {

                    ContactAddContract.View view = view();

                    if (view != null) {

                        view.hideAccountData();
                        view.showNothingFound();
                    }

                    return;
                }

                ContactAddContract.View view = view();

                if (view != null) {

                    view.hideNothingFound();
                    // Null name parts become empty strings; first name "alpha" with no last name
                    // gives "alpha " with a trailing space.
                    view.setName(Objects.toString(account.firstName, "") + " " + Objects.toString(account.lastName, ""));
                }

                // The same id check as addContact; the membership check runs only for accounts
                // that addContact would accept.
                if (account.getId() != null && account.hasValidId()) {

                    ContactsRepositorySingletonImpl.INSTANCE.inContactList(

                            true, account.getId(), new ApiCallback() {

                                @Override
                                public void onFailure(@NonNull Throwable e) {

                                    Console.error(e);

                                    // A failed membership check still shows the account as active
                                    // with status 0.
                                    Executor.UI.execute(() -> {

                                        if (view != null) {

                                            Executor.UI.execute(() -> {

                                                view.showAccountData(true, 0);
                                            });
                                        }
                                    });
                                }

                                @Override
                                public <RES> void onSuccess(RES data) {

                                    // A List result is ignored, so the account data hidden in
                                    // search stays hidden.
                                    if (data instanceof List) {

                                        return;

                                    } else if (data instanceof Boolean) {

                                        Boolean result = (Boolean) data;

                                        new Handler(Looper.getMainLooper()).post(() -> {

                                            if (view != null) {

                                                Executor.UI.execute(() -> {

                                                    // true means the account is already a contact, so
                                                    // the data is shown inactive with the contact_found
                                                    // text; false shows it active with no status.
                                                    if (result) {

                                                        view.showAccountData(false, R.string.contact_found);

                                                    } else {

                                                        view.showAccountData(true, 0);
                                                    }
                                                });
                                            }
                                        });

                                    } else {

                                        // Any other result, including null, takes the failure path
                                        // and so still shows the account as active.
                                        onFailure(new IllegalStateException("Null data received"));
                                    }
                                }
                            }, offline);

                } else {

                    Console.error("Account oes not have valid ID: %s", account);
                }
            });
        });
    }

    /**
     * Result handler for addContact; both branches post to the main looper before touching the
     * view.
     */
    private final ApiCallback contactAddCallback = new ApiCallback() {

        @Override
        public void onFailure(@NonNull Throwable t) {

            Console.error(t);

            // The account is read before posting, and supplies the first and last name for the
            // error text; missing parts become empty strings.
            Account account = model != null && !model.isEmpty() ? model.get(0) : null;

            new Handler(Looper.getMainLooper())

                    .post(() -> {

                        ContactAddContract.View view = view();

                        if (view != null) {

                            view.showError(R.string.error_contact_add,

                                    account != null ? Objects.toString(account.firstName, "") : "",
                                    account != null ? Objects.toString(account.lastName, "") : ""
                            );
                        }
                    });
        }

        // On success the progress is hidden, a confirmation is shown, and the result and search
        // field are cleared, ready for a new search.
        @Override
        public <RES> void onSuccess(RES data) {

            new Handler(Looper.getMainLooper())

                    .post(() -> {

                        ContactAddContract.View view = view();

                        if (view != null) {

                            view.hideProgress();

                            view.showInformation(
                                    R.string.success_contact_add
                            );

                            view.hideAccountData();
                            view.hideNothingFound();
                            view.clearSearchField();
                        }
                    });
        }
    };
}
