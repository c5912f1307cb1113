/*
 * Shows the user's contacts in a selectable list with an alphabet fast scroller and a text filter,
 * and asks a presenter to create a chat from the selected contact ids. The create-chat menu item
 * is visible and enabled only while at least one contact is selected; tapping it disables it and
 * hands the selected ids to the presenter. The result comes back as a broadcast that a receiver,
 * registered in onCreate and unregistered in onDestroy, turns into dismissing progress, finishing
 * this screen and opening the messaging screen. progressDialog is shared state holding at most one
 * progress dialog, or null when none is shown.
 */
package ch.dalnelin.privatalk.activity;

import annotations.FieldKeep;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.CreateChatContract;
import ch.dalnelin.privatalk.feature.chat.CreateChatPresenter;
import ch.dalnelin.privatalk.feature.chat.SelectableContactListAdapter;
import ch.dalnelin.privatalk.navigation.Navigator;
import ch.dalnelin.privatalk.util.DialogFactory;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.fastscrolleralphabet.RecyclerViewFastScroller;

import java.util.List;
import java.util.Set;

public class CreateChatActivity extends SekurActivity

        implements CreateChatContract.View, SelectableContactListAdapter.SelectionChangedListener {

    protected SelectableContactListAdapter adapter;
    /**
     * Set only in onPrepareOptionsMenu; setCreateChatMenuItem reads it, so that method needs the
     * menu to have been prepared first.
     */
    protected Menu menu;

    private final BroadcastReceiver createChatBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Null intents and any action other than the chat broadcast are ignored.
            if (intent != null && Const.BROADCAST_CHAT.equals(intent.getAction())) {

                // Progress is dismissed and this screen closed before navigating, so the messaging
                // screen replaces it.
                hideProgress();
                closeView();

                // The chat id falls back to 0 when the extra is absent; the pending id and
                // contacts may be null and are passed on unchanged.
                long id = intent.getLongExtra(Const.BROADCAST_PAYLOAD, 0);

                String pendingID = intent.getStringExtra(Const.BROADCAST_PENDING_ID);
                String pendingContacts = intent.getStringExtra(Const.BROADCAST_PENDING_CONTACTS);

                Navigator.startMessagingActivity(context, id, pendingID, pendingContacts);
            }
        }
    };

    private RecyclerViewFastScroller fastScroller;
    private CreateChatContract.Presenter presenter;
    private Dialog progressDialog;
    private RecyclerView recyclerView;
    private SearchView searchView;

    @Override
    public void closeView() {

        if (isFinishing()) {

            return;
        }

        finish();
    }

    @Override
    public void displayContactList(List<Contact> contacts) {

        if (isFinishing()) {

            return;
        }

        // After the list is replaced, the adapter's selected ids are read back and applied again;
        // a null or empty set is skipped, and an IllegalArgumentException is only logged.
        adapter.setContactList(contacts);

        try {

            Set<Long> selectedContacts = adapter.getSelectedIds();

            if (selectedContacts != null && !selectedContacts.isEmpty()) {

                adapter.setSelectedContacts(selectedContacts);
            }

        } catch (IllegalArgumentException e) {

            Console.error(e);
        }

        // The alphabet is rebuilt from the new items, and the scroller is hidden when the list is
        // empty.
        fastScroller.setUpAlphabet(adapter.getAlphabetItems());

        checkIfThereIsData();
    }

    @Override
    public Context getContext() {

        return this;
    }

    @Override
    protected boolean getFitInsideSystemBoundaries() {

        return true;
    }

    @Override
    public void hideProgress() {

        // The dialog is dismissed only while the activity is not finishing, and the field is
        // cleared so the next showProgress starts fresh.
        if (!isFinishing()) {

            if (progressDialog != null) {

                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override

    @FieldKeep

    protected View mainView() {

        return findViewById(2131296527);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_chat_activity);

        // Presenter and adapter must exist before the setup helpers below use them.
        presenter = new CreateChatPresenter(this);
        adapter = new SelectableContactListAdapter();

        searchView = findViewById(2131296529);
        recyclerView = findViewById(R.id.contactList);
        fastScroller = findViewById(R.id.fastScroller);

        setupActionBar();
        setupSearchView();
        setupRecyclerView();

        // Bound once here and unbound in onDestroy, so the presenter stays linked for the
        // activity's whole lifetime.
        presenter.bindView(this);

        try {

            IntentFilter filter = new IntentFilter(Const.BROADCAST_CHAT);

            // From Android 13 a runtime receiver must declare whether it is exported; not exported
            // limits it to broadcasts sent by this app or the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                registerReceiver(createChatBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

            } else {

                registerReceiver(createChatBroadcastReceiver, filter);
            }

        } catch (Exception e) {

            // If registration fails, the error is logged and reported to Crashlytics, and the
            // screen closes, since the chat result could not be received.
            Console.error(e);

            FirebaseCrashlytics.getInstance().recordException(e);

            closeView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.toolbar_create_chat, menu);

        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        presenter.unbindView();

        try {

            // unregisterReceiver throws for a receiver that is not registered, for example after a
            // failed registration, so the call is wrapped and the error only logged and reported.
            unregisterReceiver(createChatBroadcastReceiver);

        } catch (Exception e) {

            Console.error(e);

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            onBack();

            return true;

        } else if (id == R.id.action_create_chat) {

            // Disabling the item stops repeated taps from sending several create requests before
            // the menu is rebuilt.
            item.setEnabled(false);

            presenter.createChat(adapter.getSelectedIds());

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is kept so selection changes can update the create-chat item later.
        this.menu = menu;

        setCreateChatMenuItem();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSelectionChanged() {

        // Invalidating queues a fresh onPrepareOptionsMenu; the direct call also updates the item
        // right away.
        invalidateOptionsMenu();

        setCreateChatMenuItem();
    }

    @Override
    public void showError(int messageId, Object... parameters) {
    }

    @Override
    public void showErrorAndClose(int messageId, Object... parameters) {

        if (isFinishing()) {

            return;
        }

        hideProgress();

        // A no-op and finish are passed as the dialog's two callbacks, so this activity can end
        // from the dialog.
        DialogFactory.createAlertDialog(this, R.string.top_dialog_error,

                messageId, () -> {

                    // NOP
                }, this::finish);
    }

    @Override
    public void showInformation(int messageId, Object... parameters) {
    }

    @Override
    public void showInformationAndClose(int messageId, Object... parameters) {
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

        // Any dialog still showing is dismissed before a new one replaces it, keeping at most one
        // on screen.
        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = DialogFactory.createProgressDialog(this, R.string.top_dialog_wait, messageId);
    }

    private void checkIfThereIsData() {

        // INVISIBLE hides the scroller but keeps its space; for example, a filter matching nothing
        // gives 0 items and hides it.
        if (adapter.getItemCount() == 0) {

            fastScroller.setVisibility(View.INVISIBLE);

        } else {

            fastScroller.setVisibility(View.VISIBLE);
        }
    }

    protected void setCreateChatMenuItem() {

        // With 0 selected contacts the item is hidden and disabled; 1 or more shows and enables
        // it.
        boolean enabled = adapter.getSelectedCount() > 0;

        final MenuItem createChat = menu.findItem(R.id.action_create_chat);

        createChat.setVisible(enabled);
        createChat.setEnabled(enabled);
    }

    private void setupActionBar() {

        Toolbar toolbar = findViewById(2131296530);

        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();

        if (ab != null) {

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.action_create_chat);
        }
    }

    private void setupRecyclerView() {

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),

                layoutManager.getOrientation());

        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setUpAlphabet(adapter.getAlphabetItems());

        // Registering the activity as listener makes each selection change call
        // onSelectionChanged, which refreshes the menu item.
        adapter.setSelectionChangedListener(CreateChatActivity.this);
    }

    private void setupSearchView() {

        // Submit is disabled because the list is filtered on every text change instead.
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each change reapplies the filter, rebuilds the alphabet for the visible items
                // and updates the scroller's visibility.
                adapter.setFilter(newText);

                fastScroller.setUpAlphabet(adapter.getAlphabetItems());

                checkIfThereIsData();

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting is consumed and does nothing more.
                return true;
            }
        });

        searchView.clearFocus();
    }
}
