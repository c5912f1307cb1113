/*
 * Lets the user search for an account by typing a query and submitting it to a presenter built
 * over an account search use case, then shows the outcome by switching the info, progress and
 * nothing-found widgets on and off. onCreate builds the presenter, looks up the views and attaches
 * the add button and search listeners. The presenter is attached to this view in onResume and
 * detached in onPause, so it is linked only while the activity is resumed. Each view callback that
 * changes a widget first returns early once the activity is finishing.
 */
package ch.dalnelin.privatalk.activity;

import annotations.FieldKeep;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.feature.contact.add.impl.AccountsSearchUseCase;
import ch.dalnelin.privatalk.commons.feature.profile.impl.AccountsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.interaction.JobExecutor;
import ch.dalnelin.privatalk.commons.interaction.UIThread;
import ch.dalnelin.privatalk.feature.contact.ContactAddContract;
import ch.dalnelin.privatalk.feature.contact.ContactAddPresenter;
import ch.dalnelin.privatalk.util.DialogFactory;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

public class ContactAddActivity extends SekurActivity

        implements ContactAddContract.View {

    Button addContactButton;

    LinearLayout infoLayout;

    TextView infoMessageTextView;

    TextView nothingFoundTextView;

    TextView personNameTextView;

    LinearLayout progressLayout;

    TextView progressTextView;

    SearchView searchView;

    /**
     * Created in onCreate before the content view is set, so it already exists when the click and
     * search listeners are attached.
     */
    ContactAddContract.Presenter presenter;

    @Override
    public void clearSearchField() {

        // Once finish has begun, widget updates are skipped.
        if (isFinishing()) {

            return;
        }

        // A null query with submit set to false empties the field without firing
        // onQueryTextSubmit.
        searchView.setQuery((CharSequence) null, false);
    }

    @Override
    public void closeView() {

        // NOP
    }

    @Override
    public Context getContext() {

        // The activity itself is the Context handed to the presenter side.
        return this;
    }

    @Override
    protected boolean getFitInsideSystemBoundaries() {

        return true;
    }

    @Override
    public void hideAccountData() {

        if (isFinishing()) {

            return;
        }

        infoLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideNothingFound() {

        if (isFinishing()) {

            return;
        }

        nothingFoundTextView.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {

        if (isFinishing()) {

            return;
        }

        progressLayout.setVisibility(View.GONE);
    }

    @Override

    @FieldKeep

    protected View mainView() {

        return findViewById(2131296486);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The use case gets a job executor, the UI thread handle and the shared accounts
        // repository; the view passed here is the same one bound again in onResume.
        presenter = new ContactAddPresenter(this, new AccountsSearchUseCase(new JobExecutor(),

                UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE));

        setContentView(R.layout.contact_add_activity);

        searchView = findViewById(2131296492);
        infoLayout = findViewById(R.id.infoLayout);
        infoMessageTextView = findViewById(R.id.infoMessageTextView);
        personNameTextView = findViewById(R.id.personNameTextView);
        progressLayout = findViewById(R.id.progressLayout);
        progressTextView = findViewById(R.id.progressTextView);
        nothingFoundTextView = findViewById(R.id.nothingFoundTextView);

        // The lambda reads presenter when the button is clicked, so a click reaches whatever
        // presenter the field holds at that moment.
        final ContactAddActivity activity = this;

        addContactButton = findViewById(R.id.addContactButton);
        addContactButton.setOnClickListener(view -> activity.presenter.addContact());

        setupActionBar();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {

                // Submit is offered only for queries longer than two characters: "ab" (length 2)
                // leaves it disabled, "abc" (length 3) enables it.
                searchView.setSubmitButtonEnabled(s.length() > 2);

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {

                // The keyboard is hidden before searching, but only when a view has focus, because
                // the window token comes from that focused view.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (getCurrentFocus() != null && imm != null) {

                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // Search routine

                presenter.search(s);

                // Returning true marks the submit as handled, so SearchView takes no default
                // action.
                return true;
            }
        });

        // Dropping focus keeps the keyboard from opening as soon as the screen appears.
        searchView.clearFocus();
    }

    @Override
    public void setName(String contactName) {

        if (isFinishing()) {

            return;
        }

        personNameTextView.setText(contactName);
    }

    @Override
    public void showAccountData(boolean success, int messageId) {

        if (isFinishing()) {

            return;
        }

        infoLayout.setVisibility(View.VISIBLE);

        // On success the add button is shown and the message hidden; on failure the button is
        // hidden and the message shows the text for messageId.
        if (success) {

            addContactButton.setVisibility(View.VISIBLE);
            infoMessageTextView.setVisibility(View.GONE);
        } else {

            addContactButton.setVisibility(View.GONE);
            infoMessageTextView.setVisibility(View.VISIBLE);
            infoMessageTextView.setText(messageId);
        }
    }

    @Override
    public void showError(int messageId, Object... parameters) {

        if (isFinishing()) {

            return;
        }

        // Progress is hidden first so the spinner does not stay up beneath the error dialog.
        hideProgress();

        DialogFactory.createAlertDialog(this, R.string.top_dialog_error, messageId)

                .show();
    }

    @Override
    public void showErrorAndClose(int messageId, Object... parameters) {

        // NOP
    }

    @Override
    public void showInformation(int messageId, Object... parameters) {

        if (isFinishing()) {

            return;
        }

        String message = getString(messageId);

        // The Snackbar is anchored to the same view that mainView returns and stays up for the
        // long duration.
        Snackbar.make(findViewById(2131296486), message,

                BaseTransientBottomBar.LENGTH_LONG).show();
    }

    @Override
    public void showInformationAndClose(int messageId, Object... parameters) {

        // NOP
    }

    @Override
    public void showNothingFound() {

        if (isFinishing()) {

            return;
        }

        nothingFoundTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress() {

        // NOP
    }

    @Override
    public void showProgress(int messageId, Object... parameters) {

        if (isFinishing()) {

            return;
        }

        // The layout and its label are set together, so the label always shows the text for the
        // current messageId.
        progressLayout.setVisibility(View.VISIBLE);
        progressTextView.setText(messageId);
    }

    private void setupActionBar() {

        // The toolbar becomes the support action bar before getSupportActionBar is read; the null
        // check covers a missing bar.
        Toolbar toolbar = findViewById(2131296493);

        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();

        if (ab != null) {

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.add_contact);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow is routed to onBack and consumed; any other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {

            onBack();

            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Unbinding on pause and binding on resume keep the presenter linked only while the screen
        // is in the foreground.
        presenter.unbindView();
    }

    @Override
    protected void onResume() {

        super.onResume();

        presenter.bindView(this);
    }
}
