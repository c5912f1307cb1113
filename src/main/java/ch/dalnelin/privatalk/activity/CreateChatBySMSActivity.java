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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.dialog.AddInviteeBySMSDialog;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.feature.contact.sms.SMSNumberCheckResult;
import ch.dalnelin.privatalk.commons.feature.contact.sms.SMSNumberChecker;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.message.MessagingSendingCallback;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.AddBySMSDialogCallback;
import ch.dalnelin.privatalk.feature.chat.CreateChatInviteesAdapter;
import ch.dalnelin.privatalk.feature.chat.CreateChatInviteesAdapterCallback;
import ch.dalnelin.privatalk.navigation.Navigator;
import ch.dalnelin.privatalk.util.DialogFactory;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Collects SMS invitees (region and number, or picked from the address book) and creates a chat
 * with them. US numbers are checked with the server first, which knows opted-out numbers.
 */
public class CreateChatBySMSActivity extends SekurActivity

        implements AddBySMSDialogCallback, CreateChatInviteesAdapterCallback {

    private final List<PhonebookInvitee> invitees = new LinkedList<>();

    private CreateChatInviteesAdapter adapter;
    private AddInviteeBySMSDialog addInviteeDialog;
    private Dialog progressDialog;

    private final MessagingCallback callback = new MessagingSendingCallback() {

        @Override
        public void onChatCreated(Long chatId, UUID pendingId, String pendingContacts) {

            Console.log("SMS chat created: %s :: %s", chatId, pendingId);

            Executor.UI.execute(() -> {

                dismissProgress();
                finish();

                Navigator.startMessagingActivity(CreateChatBySMSActivity.this, chatId,
                        pendingId != null ? pendingId.toString() : null, pendingContacts);
            });

            Messaging.INSTANCE.getChatList(false);
        }

        @Override
        public void onCreateChatError(Throwable error) {

            Console.error(error);

            Executor.UI.execute(() -> {

                dismissProgress();
                invalidateOptionsMenu();

                DialogFactory.createAlertDialog(CreateChatBySMSActivity.this,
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
            getSupportActionBar().setTitle(R.string.create_chat_by_sms);
        }

        adapter = new CreateChatInviteesAdapter(this, invitees, this);

        ListView list = findViewById(R.id.create_chat_invitees_list);
        list.setAdapter(adapter);

        findViewById(R.id.create_chat_invitees_add).setOnClickListener(v -> showAddInviteeDialog());

        Messaging.INSTANCE.register(callback);

        if (savedInstanceState == null) {

            showAddInviteeDialog();
        }
    }

    @Override
    protected void onDestroy() {

        Messaging.INSTANCE.unregister(callback);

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

            item.setEnabled(false);

            progressDialog = DialogFactory.createProgressDialog(this, R.string.top_dialog_wait,
                    R.string.progress_message_creating_chat);

            Messaging.INSTANCE.createSMSChat(new HashSet<>(invitees));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != AddInviteeBySMSDialog.PICK_FROM_ADDRESS_BOOK_REQUEST_CODE
                || resultCode != RESULT_OK || data == null) {

            return;
        }

        if (addInviteeDialog != null) {

            addInviteeDialog.dismissAllowingStateLoss();
        }

        String phone = data.getStringExtra(Const.EXTRA_PHONE);

        if (TextUtils.isEmpty(phone)) {

            return;
        }

        String[] names = CreateChatInviteesActivity.splitName(data.getStringExtra(Const.EXTRA_NAME));
        String photo = data.getStringExtra(Const.EXTRA_PHOTO);

        onInvitee(new PhonebookInvitee(names[0], names[1], "", phone,
                photo != null ? Uri.parse(photo) : null), PhoneNumberUtil.isUSANumber(phone));
    }

    @Override
    public void onCancel() {

        Console.log("Adding SMS invitee cancelled, invitees: %d", invitees.size());

        invalidateOptionsMenu();
    }

    @Override
    public void onInvitee(PhonebookInvitee invitee, boolean isUSA) {

        if (!isUSA) {

            addInvitee(invitee);

            return;
        }

        new SMSNumberChecker(this).check(invitee.getSms(), new OnObtain<SMSNumberCheckResult>() {

            @Override
            public void onCompleted(SMSNumberCheckResult result) {

                Executor.UI.execute(() -> {

                    if (result != null && Boolean.TRUE.equals(result.getSuccess())) {

                        addInvitee(invitee);

                    } else {

                        String message = result != null ? result.getStatusMessage(CreateChatBySMSActivity.this) : "";

                        Toast.makeText(CreateChatBySMSActivity.this,
                                TextUtils.isEmpty(message) ? getString(R.string.invalid_phone_number) : message,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Throwable error) {

                Console.error(error);

                Executor.UI.execute(() -> Toast.makeText(CreateChatBySMSActivity.this,
                        R.string.general_error, Toast.LENGTH_LONG).show());
            }
        });
    }

    @Override
    public void onInviteeRemoved() {

        invalidateOptionsMenu();
    }

    private void addInvitee(PhonebookInvitee invitee) {

        Console.log("SMS invitee added: %s", invitee.getSms());

        invitees.add(invitee);
        adapter.notifyDataSetChanged();

        invalidateOptionsMenu();
    }

    private void showAddInviteeDialog() {

        addInviteeDialog = new AddInviteeBySMSDialog(this, this);
        addInviteeDialog.show(getSupportFragmentManager(), "add_sms_invitee");
    }

    private void dismissProgress() {

        if (progressDialog != null) {

            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
