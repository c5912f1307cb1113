/*
 * Holds the invitee list behind the screen's list view and drives chat creation for the SMS and
 * email subclasses. The subclasses supply the add dialog, turn a picked contact into an invitee
 * and start the chat. Invitees reach the list through addInvitee, which also refreshes the adapter
 * and the toolbar menu. Tapping the create item shows a progress dialog and hands a copy of the
 * list to createChat. The messaging callback, registered in onCreate and unregistered in
 * onDestroy, then either finishes and opens the new chat or shows an error.
 */
package ch.dalnelin.privatalk.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.message.MessagingSendingCallback;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.CreateChatInviteesAdapter;
import ch.dalnelin.privatalk.feature.chat.CreateChatInviteesAdapterCallback;
import ch.dalnelin.privatalk.navigation.Navigator;
import ch.dalnelin.privatalk.util.DialogFactory;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Shared part of the screens that collect invitees and create a chat with them.
 */
public abstract class InviteesActivityBase extends SekurActivity implements CreateChatInviteesAdapterCallback {

    /**
     * The adapter is given this same list, so every change must be followed by
     * notifyDataSetChanged. Duplicates are allowed here and only collapse in the set built for
     * createChat.
     */
    protected final List<PhonebookInvitee> invitees = new LinkedList<>();

    private final int titleId;
    private final String pickedExtra;
    private final int pickRequestCode;

    private CreateChatInviteesAdapter adapter;
    private DialogFragment addInviteeDialog;
    /**
     * Non-null while a chat is being created; onPrepareOptionsMenu reads it to keep the create
     * item disabled.
     */
    private Dialog progressDialog;

    private final MessagingCallback callback = new MessagingSendingCallback() {

        @Override
        public void onChatCreated(Long chatId, UUID pendingId, String pendingContacts) {

            Console.log("Chat created: %s :: %s", chatId, pendingId);

            // Dialog and navigation work is posted to Executor.UI, and the progress dialog is
            // closed before finish so it is not left on a finishing screen.
            Executor.UI.execute(() -> {

                dismissProgress();
                finish();

                Navigator.startMessagingActivity(InviteesActivityBase.this, chatId,
                        pendingId != null ? pendingId.toString() : null, pendingContacts);
            });

            Messaging.INSTANCE.getChatList(false);
        }

        @Override
        public void onCreateChatError(Throwable error) {

            Console.error(error);

            Executor.UI.execute(() -> {

                dismissProgress();
                // Refreshing the menu re-enables the create item, which was disabled on tap, now
                // that progressDialog is null again.
                invalidateOptionsMenu();

                DialogFactory.createAlertDialog(InviteesActivityBase.this,
                        R.string.top_dialog_error, R.string.create_chat_failed);
            });
        }

        @Override
        public void onMessageFailed(MessageEntity message) {

        }

        @Override
        public void onMessageSent(MessageEntity message) {

        }

        @Override
        public void onMessageCreated(MessageEntity messageEntity) {

        }

        @Override
        public void onUploadSent(MessageEntity message) {

        }

        @Override
        public void onUploadFailed(MessageEntity message, long attempt) {

        }
    };

    // pickedExtra: the address book result's extra that holds the invitee's address
    protected InviteesActivityBase(int titleId, String pickedExtra, int pickRequestCode) {

        this.titleId = titleId;
        this.pickedExtra = pickedExtra;
        this.pickRequestCode = pickRequestCode;
    }

    protected abstract DialogFragment newAddInviteeDialog();

    protected abstract void onPicked(String firstname, String lastname, String address, Uri photo);

    protected abstract void createChat(Set<PhonebookInvitee> invitees);

    @Override
    protected View mainView() {

        return findViewById(R.id.create_chat_invitees_layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_chat_invitees);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(titleId);
        }

        adapter = new CreateChatInviteesAdapter(this, invitees, this);

        ListView list = findViewById(R.id.create_chat_invitees_list);
        list.setAdapter(adapter);

        findViewById(R.id.create_chat_invitees_add).setOnClickListener(v -> showAddInviteeDialog());

        // This registration is paired with the unregister call in onDestroy.
        Messaging.INSTANCE.register(callback);

        // Nothing to do here without an invitee, so the first one is asked for at once
        if (savedInstanceState == null) {

            showAddInviteeDialog();
        }
    }

    @Override
    protected void onDestroy() {

        Messaging.INSTANCE.unregister(callback);

        // Closes a progress dialog that is still open when the screen is destroyed.
        dismissProgress();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.toolbar_create_chat, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem create = menu.findItem(R.id.action_create_chat);

        // For example: with no invitees the item is hidden; with two invitees and no creation
        // running it is shown and enabled; during creation it is shown but disabled.
        create.setVisible(!invitees.isEmpty());
        create.setEnabled(!invitees.isEmpty() && progressDialog == null);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBack();

            return true;

        } else if (item.getItemId() == R.id.action_create_chat) {

            // Disabled at once so a second tap cannot start another creation before the menu is
            // prepared again.
            item.setEnabled(false);

            progressDialog = DialogFactory.createProgressDialog(this, R.string.top_dialog_wait,
                    R.string.progress_message_creating_chat);

            // A copy is passed, and the set drops invitees that are equal under PhonebookInvitee's
            // equals.
            createChat(new HashSet<>(invitees));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results of other requests, cancelled picks and missing data are ignored.
        if (requestCode != pickRequestCode || resultCode != RESULT_OK || data == null) {

            return;
        }

        // The picked contact replaces the typing in the dialog
        if (addInviteeDialog != null) {

            // The dialog is dismissed allowing state loss, since an activity result can arrive
            // before the activity is resumed.
            addInviteeDialog.dismissAllowingStateLoss();
        }

        String address = data.getStringExtra(pickedExtra);

        // An empty address adds nothing, even though the dialog has already been closed.
        if (TextUtils.isEmpty(address)) {

            return;
        }

        // splitName never returns null parts, so a missing name reaches subclasses as empty
        // strings.
        String[] names = splitName(data.getStringExtra(Const.EXTRA_NAME));
        String photo = data.getStringExtra(Const.EXTRA_PHOTO);

        onPicked(names[0], names[1], address, photo != null ? Uri.parse(photo) : null);
    }

    public void onCancel() {

        Console.log("Adding invitee cancelled, invitees: %d", invitees.size());

        // The menu is rebuilt so the create item matches the current list.
        invalidateOptionsMenu();
    }

    @Override
    public void onInviteeRemoved() {

        invalidateOptionsMenu();
    }

    protected void addInvitee(PhonebookInvitee invitee) {

        invitees.add(invitee);
        adapter.notifyDataSetChanged();

        invalidateOptionsMenu();
    }

    /**
     * "Anna Maria Lee" gives "Anna" and "Maria Lee".
     */
    private static String[] splitName(String name) {

        String full = name != null ? name.trim() : "";
        int space = full.indexOf(' ');

        // A null name gives two empty strings; a name with no space, such as "X", goes whole into
        // the first part.
        if (space < 0) {

            return new String[]{full, ""};
        }

        // The split is made at the first space after trimming, and the rest is trimmed too, so "a
        // b" gives "a" and "b".
        return new String[]{full.substring(0, space), full.substring(space + 1).trim()};
    }

    private void showAddInviteeDialog() {

        // A new dialog is made each time and kept, so onActivityResult dismisses the one currently
        // showing.
        addInviteeDialog = newAddInviteeDialog();
        addInviteeDialog.show(getSupportFragmentManager(), "add_invitee");
    }

    private void dismissProgress() {

        if (progressDialog != null) {

            progressDialog.dismiss();
            // Clearing the field marks creation as over for onPrepareOptionsMenu and turns later
            // calls into no-ops.
            progressDialog = null;
        }
    }
}
