/*
 * Shows one contact's details, either a chat contact loaded through
 * ContactsRepositorySingletonImpl or a phonebook contact described only by intent extras, and
 * offers the actions that fit that kind. onCreate reads the extras, registers three receivers and
 * a Messaging callback, and wires the action buttons; each resume either renders the phonebook
 * data or reloads the contact, whose result lands in detailsCallback, which stores it in model and
 * calls updateView. Button handlers check network or cache state on Executor.MAIN and post UI work
 * back through Executor.UI or runOnUiThread. Sending a message creates a chat through Messaging;
 * onChatCreated broadcasts BROADCAST_CHAT, and createChatBroadcastReceiver then closes this screen
 * and opens the chat. model, the name fields, isPhonebookContact, the phone and email lists and
 * progressDialog are shared by all these paths.
 */
package ch.dalnelin.privatalk.activity;

import annotations.FieldKeep;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.CONTACT_STATUS;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.feature.Features;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.receivers.ContactActionBroadcastReceiver;
import ch.dalnelin.privatalk.commons.receivers.PresenceBroadcastReceiver;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.sip.data.ContactActionNotification;
import ch.dalnelin.privatalk.commons.sip.data.PresenceNotification;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.GlideUtil;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.commons.util.SIPUtil;
import ch.dalnelin.privatalk.commons.util.Util;
import ch.dalnelin.privatalk.navigation.Navigator;
import ch.dalnelin.privatalk.util.DialogFactory;
import ch.dalnelin.privatalk.util.PhoneNumberValidationUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.widget.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Receives presence and contact-action notifications through the two receivers created in
 * onCreate, and acts on them only when they concern the contact in model.
 */
public class ContactDetailsActivity extends SekurActivity
        implements PresenceBroadcastReceiver.Callbacks, ContactActionBroadcastReceiver.Callbacks {

    /**
     * Intent extra keys read in onCreate; the phone and email keys carry string array lists, and
     * the contact id is read as a long with 0 meaning absent.
     */
    public static final String CONTACT_ID_KEY = "CONTACT_ID_KEY";
    public static final String LAST_NAME_KEY = "LAST_NAME_KEY";
    public static final String AVATAR_URL_KEY = "AVATAR_URL_KEY";
    public static final String FIRST_NAME_KEY = "FIRST_NAME_KEY";
    public static final String PHONE_NUMBER_KEY = "PHONE_NUMBER_KEY";
    public static final String EMAIL_ADDRESS_KEY = "EMAIL_ADDRESS_KEY";
    public static final String IS_PHONEBOOK_CONTACT_KEY = "IS_PHONEBOOK_CONTACT_KEY";

    /**
     * Zero means no id was passed; onCreate closes the screen in that case unless the contact is a
     * phonebook one. Used for cache lookups and every reload.
     */
    private long contactId;
    /**
     * onChatListError does nothing while this is null.
     */
    Long chatId;
    private String avatarUrl;
    /**
     * Null until the first successful details load, so presence and contact-action handlers ignore
     * events before then.
     */
    Contact model;
    String lastName;
    String firstName;
    /**
     * Starts from the intent extra and is recomputed on every successful load as "neither an
     * email-chat nor a regular-chat contact"; it decides which rows and actions are shown.
     */
    boolean isPhonebookContact;

    /**
     * At most one progress dialog is kept; showProgress replaces it and hideProgress dismisses it
     * and clears the reference.
     */
    private Dialog progressDialog;

    private TextView initials;
    private CircleImageView contactImage;
    private CircleImageView presenceIndicator;
    private TextView contactPTM, tvPhone, tvEmail;
    private LinearLayout emailRootLayout, phoneRootLayout, ptmRootLayout;
    /**
     * Filled only from the intent extras; the phonebook branches call size() on them, so a
     * phonebook launch needs both lists present.
     */
    private ArrayList<String> phones;
    private ArrayList<String> emails;


    /**
     * Status string that isAccepted compares against the model's status.
     */
    private final String accepted = CONTACT_STATUS.Accepted.getStatus();

    private PresenceBroadcastReceiver presenceBroadcastReceiver;

    private ContactActionBroadcastReceiver contactActionBroadcastReceiver;

    /**
     * Registered in onCreate for BROADCAST_CHAT, which onChatCreated sends once a chat exists; it
     * ends this screen and opens the new chat.
     */
    private final BroadcastReceiver createChatBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any intent without the expected action is ignored, so only chat-creation broadcasts
            // close the screen.
            if (intent == null || !Const.BROADCAST_CHAT.equals(intent.getAction())) {

                return;
            }

            // closeView posts the finish to the UI thread; navigation then uses the receiver's own
            // context, so it does not rely on the finishing activity.
            hideProgress();
            closeView();

            // A missing chat id extra falls back to 0.
            long chatId = intent.getLongExtra(Const.BROADCAST_PAYLOAD, 0L);
            String pendingId = intent.getStringExtra(Const.BROADCAST_PENDING_ID);
            String pendingContacts = intent.getStringExtra(Const.BROADCAST_PENDING_CONTACTS);

            Navigator.startMessagingActivity(context, chatId, pendingId, pendingContacts);
        }
    };

    /**
     * Shared by block and unblock requests; a success reloads the contact so the labels and
     * buttons follow the new state, while a failure is only logged and leaves the screen as it
     * was.
     */
    private final ApiCallback blockUnblockCallback = new ApiCallback() {

        @Override
        public void onFailure(@NonNull Throwable t) {

            Console.error(t);
        }

        @Override
        public <RES> void onSuccess(RES response) {

            reloadContact(false);
        }
    };

    /**
     * delete() calls finish() right after issuing the request, so these isFinishing guards usually
     * skip both the error dialog and a second finish.
     */
    private final ApiCallback deleteContactCallback = new ApiCallback() {

        @Override
        public void onFailure(@NonNull Throwable t) {

            Console.error(t);

            if (!isFinishing()) {

                // Dialogs must be built on the UI thread, so the error is posted there.
                runOnUiThread(() -> showError(R.string.unable_delete_contact,
                        null, null, null,
                        R.style.AlertDialogCustom));
            }
        }

        @Override
        public <RES> void onSuccess(RES response) {

            if (!isFinishing()) {

                finish();
            }
        }
    };

    /**
     * After the repository stores a new presence the contact is reloaded; on failure the reload is
     * requested with async set to true.
     */
    private final ApiCallback presenceCallback = new ApiCallback() {

        @Override
        public void onFailure(@NonNull Throwable t) {

            Console.error(t);
            reloadContact(true);
        }

        @Override
        public <RES> void onSuccess(RES response) {

            reloadContact(false);
        }
    };

    /**
     * Receives the result of every reloadContact call and is the only place model is assigned.
     */
    private final ApiCallback detailsCallback = new ApiCallback() {

        @Override
        public void onFailure(@NonNull Throwable t) {

            Console.error(t);

            if (!isFinishing()) {

                runOnUiThread(() -> showErrorAndClose(R.string.unable_retrieve_contact_details));
            }
        }

        @Override
        public <RES> void onSuccess(RES response) {

            // The response type is generic, so anything that is not a Contact is treated as a
            // failure.
            if (response instanceof Contact) {

                model = (Contact) response;
                firstName = model.getFirstName();
                lastName = model.getLastName();
                // Recomputed here so a contact that turns out to be an email or regular chat
                // contact is no longer handled as a phonebook entry.
                isPhonebookContact  = !model.isEmailChatContact() && !model.isRegularChatContact();
                updateView();
            } else {

                // Routing through onFailure shows the error dialog and closes the screen.
                onFailure(new IllegalStateException("Received invalid type for the contact details callback"));
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; only the chat-creation and chat-list
     * events do any work here.
     */
    private final MessagingCallback callback = new MessagingCallback() {
        @Override
        public void onMessageCreated(MessageEntity msg) {

        }

        @Override
        public void onMessageSent(MessageEntity msg) {

        }

        @Override
        public void onMessageFailed(MessageEntity msg) {

        }

        @Override
        public void onUploadStarted(MessageEntity msg) {

        }

        @Override
        public void onUploadProgress(MessageEntity msg, long progress) {

        }

        @Override
        public void onUploadFailed(MessageEntity msg, long progress) {

        }

        @Override
        public void onUploadSent(MessageEntity msg) {

        }

        @Override
        public void onDownloadStarted(long id) {

        }

        @Override
        public void onDownloadProgress(MessageEntity msg, long progress) {

        }

        @Override
        public void onDownloadCompleted(long id) {

        }

        @Override
        public void onDownloadFailed(long id) {

        }

        // Runs when a chat created from this screen exists; it broadcasts the ids through the
        // application context so createChatBroadcastReceiver can close this screen and open the
        // chat.
        @Override
        public void onChatCreated(Long cId, UUID pendingMsgId, String pendingRemoteId) {

            Console.log("Chat created: %s :: %s :: %s", cId, pendingMsgId, pendingRemoteId);

            Context ctx = ContextProviderImpl.INSTANCE.getContext();

            Intent intent = new Intent(Const.BROADCAST_CHAT);

            intent.putExtra(Const.BROADCAST_PAYLOAD, cId);
            // pendingMsgId must not be null, as toString() is called on it directly.
            intent.putExtra(Const.BROADCAST_PENDING_ID, pendingMsgId.toString());
            intent.putExtra(Const.BROADCAST_PENDING_CONTACTS, pendingRemoteId);

            ctx.sendBroadcast(intent);

            // Refreshes the chat list after creation; if Messaging throws IllegalStateException
            // the progress is hidden and an error dialog closes the screen.
            try {

                Messaging.INSTANCE.getChatList(false);

            } catch (IllegalStateException e) {

                Console.error(e);

                Executor.UI.execute(() -> {

                    hideProgress();
                    showErrorAndClose(R.string.alert_chat_not_created);
                });
            }
        }

        @Override
        public void onChatDetailsReceived(ChatEntity chat) {

        }

        @Override
        public void onChatDetailsError(Throwable error) {

        }

        @Override
        public void onChatListReceived(List<ChatEntity> chatList) {

            Console.log("Chat list received");
        }

        // A chat-list failure only closes the screen when a chat id is known.
        @Override
        public void onChatListError(Throwable t) {

            if (chatId == null) {

                return;
            }

            Console.error(t);
            closeView();
        }

        // The send button was disabled on tap, so it is re-enabled here before the error dialog is
        // shown; that dialog's OK action finishes the activity through the showError override.
        @Override
        public void onCreateChatError(Throwable error) {

            Console.error(error);

            Executor.UI.execute(() -> {

                enableSendButton();

                hideProgress();
                showError(R.string.alert_chat_not_created,
                        null, null, null,
                        R.style.AlertDialogCustom);
            });
        }
        @Override
        public void onRegionsListReceived(List<Region> regionList) {

        }

        @Override
        public void onMessageDeleted(boolean deleted) {

        }

        @Override
        public void onMessageDeletionFailed(Exception e) {

        }

        @Override
        public void onMessageMarked(MessageEntity msg, boolean fromDownload) {

        }

        @Override
        public void onRegionsListError(Throwable e) {

        }

    };

    /**
     * Root layout handed to the base activity.
     */
    @Override
    @FieldKeep
    protected View mainView() {

        return findViewById(R.id.lytMainView);
    }

    /**
     * Shows an information dialog whose dismissal finishes the activity; nothing is shown once the
     * activity is finishing.
     */
    public void showInformationAndClose(String msg) {

        if (isFinishing()) {

            return;
        }

        DialogFactory.createInformationDialog(this, msg, R.string.lbl_dialog_info_title, this::finish);
    }

    public void showInformationAndClose(int resId) {

        if (isFinishing()) {

            return;
        }

        DialogFactory.createInformationDialog(this, resId, R.string.lbl_dialog_info_title, this::finish);
    }

    /**
     * An empty or null set re-enables the send button, because the tap that led here disabled it;
     * otherwise the outcome arrives through the Messaging callback.
     */
    private void createChat(Set<Long> remotes) {

        if (remotes == null || remotes.isEmpty()) {

            enableSendButton();

            Console.error("No contact ids");
            return;
        }

        Messaging.INSTANCE.createChat(remotes);
    }

    @Override
    protected boolean getFitInsideSystemBoundaries() {
        return true;
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread; it skips a
     * finishing activity and a layout without the button.
     */
    final void enableSendButton() {

        Console.log("enableSendButton(): START");

        ContactDetailsActivity thiz = this;

        runOnUiThread(() -> {

            if (thiz.isFinishing()) {

                return;
            }

            View viwSend = thiz.findViewById(R.id.btnSend);

            if (viwSend != null) {

                viwSend.setEnabled(true);
                Console.log("enableSendButton(): END");
            }
        });
    }

    /**
     * When the block came from the local user's own account, only a change made on another device
     * triggers a reload, since a block from this device already reloads through
     * blockUnblockCallback; a block by anyone else shows a notice and closes the screen.
     */
    private void handleContactBlockedNotification(ContactActionNotification contactNotification) {

        if (isFinishing()) {

            return;
        }

        User localUser = UserRepositorySingletonImpl.INSTANCE.getUser(false);

        if (localUser == null) {

            Console.error("Null user instance.");
            return;
        }

        // The local user's SIP username is compared with the notification initiator to tell a
        // block made by this account from one made by the contact.
        String localSipUsername = localUser.getSipUsername();
        String senderSipUsername = contactNotification.getInitiator();

        if (localSipUsername.equals(senderSipUsername)) {

            String localDeviceId = Util.getDeviceId(this);
            String senderDeviceId = contactNotification.getDeviceId();

            if (!senderDeviceId.equals(localDeviceId)) {

                reloadContact(false);
            }

        } else {

            if (model != null) {

                // Null name parts become empty strings, so first name "Ana" with no last name
                // gives "Ana ".
                String displayName = Objects.toString(model.getFirstName(), "") + " " + Objects.toString(model.getLastName(), "");
                showInformationAndClose(getString(R.string.alert_contact_set_block, displayName));
            }
        }
    }

    /**
     * An own-account deletion from another device closes the screen with a generic notice, while
     * one from this device is ignored because delete() already finished the screen. A null
     * notification or user falls through to the branch for a deletion made by the contact.
     */
    private void handleContactDeletedNotification(ContactActionNotification contactNotification) {

        User localUser = UserRepositorySingletonImpl.INSTANCE.getUser(false);

        if (contactNotification != null && localUser != null) {

            String localSipUsername = localUser.getSipUsername();
            String senderSipUsername = contactNotification.getInitiator();

            if (localSipUsername.equals(senderSipUsername)) {

                String localDeviceId = Util.getDeviceId(this);
                String senderDeviceId = contactNotification.getDeviceId();

                if (!senderDeviceId.equals(localDeviceId)) {

                    showInformationAndClose(R.string.alert_contact_deleted);
                }

                return;
            }
        }

        if (model != null) {

            String displayName = Objects.toString(model.getFirstName(), "") + " " + Objects.toString(model.getLastName(), "");
            showInformationAndClose(getString(R.string.alert_contact_set_deleted, displayName));
        }
    }

    /**
     * Only the device id is compared here, so an unblock sent from any other device reloads the
     * contact, whoever initiated it.
     */
    private void handleContactUnBlockedNotification(ContactActionNotification contactNotification) {

        if (isFinishing()) {

            return;
        }

        String localDeviceId = Util.getDeviceId(this);
        String senderDeviceId = contactNotification.getDeviceId();

        if (!senderDeviceId.equals(localDeviceId)) {

            reloadContact(false);
        }
    }

    /**
     * False while no contact is loaded.
     */
    private boolean isAccepted() {

        return model != null && model.getStatus().equals(accepted);
    }

    /**
     * Reads the cache rather than model, and a contact missing from the cache counts as blocked,
     * which keeps the send button hidden.
     */
    private boolean isBlocked() {

        Contact contact = ContactsCacheSingletonImpl.INSTANCE.getContact(contactId);

        if (contact != null) {

            return contact.getBlocked();
        }

        return true;
    }

    /**
     * True only when both user and cached contact exist and the blocker is not the local user,
     * meaning the contact did the blocking; false when either is missing.
     */
    private boolean isExternalBlock(boolean offline) {

        User user = UserRepositorySingletonImpl.INSTANCE.getUser(offline);
        Contact contact = ContactsCacheSingletonImpl.INSTANCE.getContact(contactId);

        if (user != null && contact != null) {

            return !user.getSipUsername().equals(contact.getStatusBlocker());
        }

        return false;
    }

    /**
     * Runs the repository call on Executor.MAIN; async and the current offline state are passed
     * through, and the result always comes back to detailsCallback.
     */
    private void reloadContact(boolean async) {

        ContactDetailsActivity thiz = this;

        Executor.MAIN.execute(() -> {

            ContactsRepositorySingletonImpl
                    .INSTANCE.getContact(async, contactId, thiz.detailsCallback, NetworkUtil.isOffline());
        });
    }

    /**
     * Builds a single invitee with an empty phone and the avatar as a Uri when present; the
     * progress dialog shown here is hidden by createChatBroadcastReceiver or onCreateChatError.
     */
    private void sendEmailInvite(final String email) {

        Console.warning("Send email invite to " + email);

        PhonebookInvitee phonebookInvitee = new PhonebookInvitee(firstName, lastName, email,
                "", avatarUrl == null ? null : Uri.parse(avatarUrl));

        showProgress(R.string.lbl_creating);
        Set<PhonebookInvitee> invitees = new HashSet<>();

        invitees.add(phonebookInvitee);
        Messaging.INSTANCE.createEmailChat(invitees);
    }

    /**
     * Same as the email invite but with an empty email and the chosen phone, sent through the SMS
     * chat path.
     */
    private void sendSmsInvite(final String phone) {

        Console.warning("Send sms invite to " + phone);

        PhonebookInvitee phonebookInvitee = new PhonebookInvitee(firstName, lastName, "",
                phone, avatarUrl == null ? null : Uri.parse(avatarUrl));

        showProgress(R.string.lbl_creating);

        Set<PhonebookInvitee> invitees = new HashSet<>();

        invitees.add(phonebookInvitee);
        Messaging.INSTANCE.createSMSChat(invitees);
    }


    /**
     * Only phonebook contacts show emails; each is followed by "\r\n", so ["a@x", "b@y"] becomes
     * "a@x\r\nb@y\r\n" with a trailing line break, and an empty list hides the row.
     */
    private void setEmail() {

        if (isFinishing()) {

            return;
        }

        if (isPhonebookContact) {

            if (emails.size() > 0) {

                StringBuilder emailsString = new StringBuilder();

                for (String email : emails) {

                    emailsString.append(email);
                    emailsString.append("\r\n");
                }

                tvEmail.setText(emailsString);
                emailRootLayout.setVisibility(View.VISIBLE);

            } else {

                emailRootLayout.setVisibility(View.GONE);
            }

        } else {

            emailRootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors setEmail for phone numbers: phonebook only, one number per line, row hidden when the
     * list is empty.
     */
    private void setPhoneNumber() {

        if (isFinishing()) {

            return;
        }

        if (isPhonebookContact) {

            if (phones.size() > 0) {

                StringBuilder numbersString = new StringBuilder();

                for (String number : phones) {

                    numbersString.append(number);
                    numbersString.append("\r\n");
                }

                tvPhone.setText(numbersString);
                phoneRootLayout.setVisibility(View.VISIBLE);

            } else {

                phoneRootLayout.setVisibility(View.GONE);
            }

        } else {

            phoneRootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posts to the UI thread, hides any progress and finishes at most once, so it is safe to call
     * from background callbacks.
     */
    public void closeView() {

        ContactDetailsActivity thiz = this;

        runOnUiThread(() -> {

            thiz.hideProgress();

            if (!thiz.isFinishing()) {

                thiz.finish();
            }
        });
    }

    /**
     * Installs the toolbar and enables the up arrow, which onOptionsItemSelected routes to onBack.
     */
    private void setupActionBar() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Called from onCreate and again on every model update, so listeners and visibility are reset
     * each time; the call row is always hidden and the delete row is hidden for phonebook
     * contacts.
     */
    private void setupContactActions() {

        View viwCall = findViewById(R.id.lytCall);

        if (viwCall != null) {

            viwCall.setVisibility(View.GONE);
        }

        setupMessageSendButton();
        setupBlockingButton();

        View viwDelete = findViewById(R.id.lytDelete);

        if (viwDelete == null) {

            return;
        }

        if (isPhonebookContact) {

            viwDelete.setVisibility(View.GONE);
        } else {

            ContactDetailsActivity thiz = this;

            // The network check runs on Executor.MAIN and the toast or confirmation dialog is
            // posted back to the UI thread; confirming calls delete.
            viwDelete.setOnClickListener(v -> {

                Executor.MAIN.execute(() -> {

                    if (NetworkUtil.isOffline()) {

                        Executor.UI.execute(() -> {

                            Toast.makeText(thiz, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }

                    Executor.UI.execute(() -> {

                        // The name is trimmed in the message so a missing last name leaves no
                        // trailing space, e.g. "Ana " becomes "Ana".
                        String name = Objects.toString(thiz.firstName, "") + " " + Objects.toString(thiz.lastName, "");

                        Runnable confirm = thiz::delete;

                        DialogFactory
                                .createConfirmationDialog(thiz,
                                        getString(R.string.delete_contact_confirmation, name.trim()),
                                        R.string.delete, confirm);
                    });
                });

            });

            viwDelete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Phonebook contacts only; with one address the invite goes straight out, with several the
     * user picks one from a list dialog, and with none the row is hidden.
     */
    private void setupInviteByEmail() {

        if (isFinishing()) {

            return;
        }

        if (this.isPhonebookContact) {

            View viwInviteByEmail = findViewById(R.id.lytInviteEmail);
            if (viwInviteByEmail == null) {

                return;
            }

            if (isPhonebookContact) {

                if (emails.size() > 0) {

                    viwInviteByEmail.setOnClickListener(v -> {

                        if (emails.size() > 1) {

                            CharSequence[] item = emails.toArray(new CharSequence[0]);

                            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                                    .setTitle(R.string.title_select_email)
                                    .setItems(item, (dialog1, which) -> sendEmailInvite(emails.get(which)))
                                    .setCancelable(true);

                            dialog.create().show();

                        } else
                            sendEmailInvite(emails.get(0));

                    });

                    viwInviteByEmail.setVisibility(View.VISIBLE);

                } else {

                    viwInviteByEmail.setVisibility(View.GONE);
                }

            } else {

                viwInviteByEmail.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Phonebook contacts only; a chosen number must contain a country code and pass
     * PhoneNumberValidationUtil before an SMS invite is sent, otherwise a toast explains why.
     */
    private void setupInviteBySms() {

        if (isFinishing()) {

            return;
        }

        View viwInviteBySMS = findViewById(R.id.lytInviteSMS);
        if (viwInviteBySMS == null) {

            return;
        }

        if (isPhonebookContact) {

            if (phones.size() > 0) {

                viwInviteBySMS.setOnClickListener(v -> {

                    if (phones.size() > 1) {

                        CharSequence[] item = phones.toArray(new CharSequence[0]);

                        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom).setTitle(R.string.title_select_phone_number)
                                .setItems(item, (dialog1, which) -> {

                                    // The country-code check comes first, so a number lacking it
                                    // gets that message even if it is also invalid otherwise.
                                    if (!PhoneNumberValidationUtil.containCountryCode(phones.get(which))) {
                                        Toast.makeText(this, R.string.alert_phone_invalid_invitation,
                                                Toast.LENGTH_SHORT).show();

                                    } else if (!PhoneNumberValidationUtil.isValidPhoneNumber(phones.get(which))) {
                                        Toast.makeText(this, R.string.alert_phone_invite_not_a_valid_number,
                                                Toast.LENGTH_SHORT).show();

                                    } else {

                                        sendSmsInvite(phones.get(which));
                                    }
                                })
                                .setCancelable(true);

                        dialog.create().show();

                    } else {

                        if (!PhoneNumberValidationUtil.containCountryCode(phones.get(0))) {

                            Toast.makeText(this, R.string.alert_phone_invalid_invitation, Toast.LENGTH_SHORT).show();

                        } else if (!PhoneNumberValidationUtil.isValidPhoneNumber(phones.get(0))) {

                            Toast.makeText(this, R.string.alert_phone_invite_not_a_valid_number, Toast.LENGTH_SHORT).show();

                        } else {

                            sendSmsInvite(phones.get(0));
                        }
                    }
                });

                viwInviteBySMS.setVisibility(View.VISIBLE);
            } else {

                viwInviteBySMS.setVisibility(View.GONE);
            }
        } else {

            viwInviteBySMS.setVisibility(View.GONE);
        }
    }

    /**
     * Visibility needs the cache lookup in isBlocked, so it is computed on Executor.MAIN; the
     * button shows only for a non-phonebook contact that is not blocked when messaging is enabled.
     */
    private void setupMessageSendButton() {

        View viwSendMessage = findViewById(R.id.btnSend);

        if (viwSendMessage != null) {

            ContactDetailsActivity thiz = this;

            Executor.MAIN.execute(() -> {

                boolean block = isBlocked();
                boolean visible = !isPhonebookContact && !block && Features.HAS_MESSAGING;

                Executor.UI.execute(() -> {

                    viwSendMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
                    // Each setup re-enables the button, clearing a disabled state left by an
                    // earlier tap.
                    thiz.enableSendButton();

                    viwSendMessage.setOnClickListener(v -> {

                        // Disabling on tap stops double taps; every failure path in sendMessage,
                        // createChat and onCreateChatError re-enables it.
                        v.setEnabled(false);

                        Console.log("disableSendButton()");

                        thiz.sendMessage();
                    });
                });
            });
        }
    }

    /**
     * Block state and blocker come from the cache on Executor.MAIN; the button is hidden for
     * phonebook contacts and when the contact blocked the local user, and otherwise shows Block or
     * Unblock.
     */
    private void setupBlockingButton() {

        View viwBlock = findViewById(R.id.lytBlockUnblock);

        if (viwBlock != null) {

            ContactDetailsActivity thiz = this;

            Executor.MAIN.execute(() -> {

                boolean blocked = thiz.isBlocked();
                boolean externalBlock = thiz.isExternalBlock(NetworkUtil.isOffline());

                Executor.UI.execute(() -> {

                    if (isPhonebookContact) {

                        viwBlock.setVisibility(View.GONE);

                    } else {

                        // For example blocked true with the contact as blocker hides the button,
                        // while a block set by the local user shows Unblock.
                        if (blocked && externalBlock) {

                            viwBlock.setVisibility(View.GONE);
                            return;
                        }

                        viwBlock.setVisibility(View.VISIBLE);

                        TextView tvBlock = (TextView) viwBlock;
                        tvBlock.setText(blocked ? R.string.unblock : R.string.block);
                        tvBlock.setCompoundDrawablesRelativeWithIntrinsicBounds(blocked ? R.drawable.ic_unblock : R.drawable.ic_block, 0, 0, 0);
                        viwBlock.setOnClickListener(v -> thiz.toggleBlock());
                    }
                });
            });
        }
    }

    /**
     * Needs a loaded model with an id; the request is sent and the screen finishes without waiting
     * for deleteContactCallback.
     */
    public void delete() {

        if (model == null || model.getId() == null) {

            Console.error("Model is null.  Can't delete.");
            return;
        }

        ContactsRepositorySingletonImpl
                .INSTANCE.deleteContact(false, model.getId(), deleteContactCallback);
        if (!isFinishing()) {

            finish();
        }
    }

    public void hide() {

        closeView();
    }

    /**
     * Safe to call repeatedly: it does nothing when no dialog is held.
     */
    public void hideProgress() {

        if (progressDialog != null) {

            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Events for other contacts are ignored; a model without an id accepts any event, and actions
     * other than block, unblock and delete just reload the contact.
     */
    @Override
    public void onContactAction(ContactActionNotification contactActionNotification) {

        if (model != null && (model.getId() == null || contactActionNotification.getContactId().longValue() == model.getId())) {

            switch (contactActionNotification.getAction()) {

                case BLOCKED:
                    handleContactBlockedNotification(contactActionNotification);
                    break;

                case UNBLOCKED:
                    handleContactUnBlockedNotification(contactActionNotification);
                    break;

                case DELETED:
                    handleContactDeletedNotification(contactActionNotification);
                    break;

                default:
                    reloadContact(true);
                    break;
            }
        }
    }

    /**
     * Order matters: extras are read and validated first, receivers registered, views bound, and
     * only then are actions set up and the Messaging callback registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_details);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            phones = extras.getStringArrayList(PHONE_NUMBER_KEY);
            emails = extras.getStringArrayList(EMAIL_ADDRESS_KEY);
            contactId = extras.getLong(CONTACT_ID_KEY, 0);
            lastName = extras.getString(LAST_NAME_KEY, null);
            avatarUrl = extras.getString(AVATAR_URL_KEY, null);
            firstName = extras.getString(FIRST_NAME_KEY, null);
            isPhonebookContact = extras.getBoolean(IS_PHONEBOOK_CONTACT_KEY, false);
        }

        // Phonebook contacts may have no server id, so only other contacts need a non-zero id.
        if (!isPhonebookContact && contactId == 0) {

            Console.error("Invalid contact ID");

            finish();
            return;
        }

        presenceBroadcastReceiver = new PresenceBroadcastReceiver(this);
        contactActionBroadcastReceiver = new ContactActionBroadcastReceiver(this);

        // Registered as not exported, so only broadcasts from this app reach these receivers.
        ContextCompat.registerReceiver(this, createChatBroadcastReceiver,
                new IntentFilter(Const.BROADCAST_CHAT), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, presenceBroadcastReceiver,
                new IntentFilter(Const.BROADCAST_PRESENCE), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, contactActionBroadcastReceiver,
                new IntentFilter(Const.BROADCAST_CONTACT), ContextCompat.RECEIVER_NOT_EXPORTED);

        initials = findViewById(R.id.txtInitials);
        contactPTM = findViewById(R.id.txtContactPTM);
        contactImage = findViewById(R.id.cimgProfile);
        presenceIndicator = findViewById(R.id.cimgPresence);

        emailRootLayout = findViewById(R.id.lytEmail);
        phoneRootLayout = findViewById(R.id.lytPhone);
        ptmRootLayout = findViewById(R.id.lytPTM);

        tvPhone = findViewById(R.id.tvPhone);
        tvEmail = findViewById(R.id.tvEmail);

        setupActionBar();
        setupContactActions();

        Messaging.INSTANCE.register(callback);
    }

    /**
     * The Messaging callback is removed first, then each receiver in its own try so a failing
     * unregister does not skip the others.
     */
    @Override
    protected void onDestroy() {

        Messaging.INSTANCE.unregister(callback);

        hideProgress();

        try {

            unregisterReceiver(createChatBroadcastReceiver);

        } catch (IllegalArgumentException e) {

            Console.error(e);
        }

        try {

            unregisterReceiver(presenceBroadcastReceiver);

        } catch (IllegalArgumentException e) {

            Console.error(e);
        }

        try {

            unregisterReceiver(contactActionBroadcastReceiver);

        } catch (IllegalArgumentException e) {

            Console.error(e);
        }

        super.onDestroy();
    }

    /**
     * The toolbar's up arrow behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {

            onBack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every resume, so a chat contact is fetched again each time the screen comes back.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (isPhonebookContact) {

            updatePhonebookView();

        } else {

            reloadContact(false);
        }
    }

    /**
     * Matching events are written to the repository, and presenceCallback then reloads the contact
     * to refresh the indicator.
     */
    @Override
    public void onPresenceChanged(PresenceNotification presenceNotification) {

        if (model != null && (model.getId() == null || presenceNotification.getContactId() == model.getId())) {

            ContactsRepositorySingletonImpl.INSTANCE.updatePresence(presenceNotification.getContactId(), presenceNotification.getPresence(), presenceCallback);
        }
    }

    /**
     * Checks the network on Executor.MAIN, then creates a one-member chat with the model id on the
     * UI thread; offline or missing-id cases re-enable the send button.
     */
    public void sendMessage() {

        ContactDetailsActivity thiz = this;

        Executor.MAIN.execute(() -> {

            if (NetworkUtil.isOffline()) {

                Executor.UI.execute(() -> {

                    Toast.makeText(thiz, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                    thiz.enableSendButton();
                });

                return;
            }

            Executor.UI.execute(() -> {

                if (model != null && model.hasValidId()) {

                    showProgress(R.string.lbl_creating);
                    Set<Long> remotes = new HashSet<>();
                    remotes.add(model.getId());
                    createChat(remotes);

                } else {

                    Console.error("Model is null or it  has invalid ID");

                    thiz.enableSendButton();
                }
            });
        });
    }

    /**
     * Updates the label at once, then reruns the send and block button setups, which recompute
     * from the cache asynchronously and may change the label or hide the button again.
     */
    public void setBlocked(boolean blocked) {

        if (isFinishing()) {

            return;
        }

        View viwBlockUnblock = findViewById(R.id.lytBlockUnblock);

        if (viwBlockUnblock != null) {

            if (isPhonebookContact) {

                viwBlockUnblock.setVisibility(View.GONE);

            } else {

                TextView tvBlockUnblock = (TextView) viwBlockUnblock;
                tvBlockUnblock.setText(blocked ? R.string.unblock : R.string.block);
                tvBlockUnblock.setCompoundDrawablesRelativeWithIntrinsicBounds(blocked ? R.drawable.ic_unblock : R.drawable.ic_block, 0, 0, 0);

                viwBlockUnblock.setVisibility(View.VISIBLE);
            }
        }

        setupMessageSendButton();
        setupBlockingButton();
    }

    /**
     * The full name is used as the activity title.
     */
    public void setFullName(String fullName) {

        if (isFinishing()) {

            return;
        }

        setTitle(fullName);
    }


    /**
     * Empty initials use INVISIBLE rather than GONE, so the layout keeps the space.
     */
    public void setInitials(String initials) {

        if (isFinishing()) {

            return;
        }

        if (TextUtils.isEmpty(initials)) {

            this.initials.setVisibility(View.INVISIBLE);

        } else {

            this.initials.setText(initials);
            this.initials.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The phone-type-and-name row is shown only for non-phonebook contacts.
     */
    public void setPTM(String phoneTypeAndName) {

        if (isFinishing()) {

            return;
        }

        if (isPhonebookContact) {

            ptmRootLayout.setVisibility(View.GONE);

        } else {

            contactPTM.setText(phoneTypeAndName);
            ptmRootLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each presence maps to a status colour; any other value, Offline included, shows the offline
     * colour.
     */
    public void setPresence(PRESENCE presence) {

        if (isFinishing()) {

            return;
        }

        switch (presence) {

            case Online:
                presenceIndicator.setImageResource(R.color.as_status_online);
                break;

            case Away:
                presenceIndicator.setImageResource(R.color.as_status_away);
                break;

            case Busy:
                presenceIndicator.setImageResource(R.color.as_status_busy);
                break;

            default:
                presenceIndicator.setImageResource(R.color.as_status_offline);
        }
    }

    /**
     * Loads the same URL twice: a centre-cropped avatar with the large profile placeholder, and a
     * blurred, cross-faded copy for the header background; a null URL leaves both views unchanged.
     */
    public void setProfileImageFromUrl(String remoteUrl) {

        if (isFinishing() || (remoteUrl == null) || isFinishing()) {

            return;
        }

        Glide.with(this)
                .load(GlideUtil.getUrl(remoteUrl))
                .centerCrop()
                .placeholder(R.drawable.img_profile_large)
                .error(R.drawable.img_profile_large)
                .into(contactImage);

        ImageView imageView = findViewById(R.id.imgProfileBack);

        Glide.with(this)
                .load(GlideUtil.getUrl(remoteUrl))
                .placeholder(R.color.colorPrimarySoft)
                .apply(RequestOptions
                        .bitmapTransform(new jp.wasabeef.glide.transformations.BlurTransformation(25, 3)))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    /**
     * Ignores the passed title, actions and theme: every error here uses the fixed error title,
     * the dialog theme and finish as the OK action, so any error dialog closes the screen. Returns
     * null once finishing.
     */
    @Override
    @Nullable
    public AlertDialog showError(int msgId,
                         @Nullable Integer titleId,
                         @Nullable Runnable okAction,
                         @Nullable Runnable cancelAction,
                         @Nullable Integer themeId) {

        if (isFinishing()) {
            return null;
        }
        return super.showError(msgId, R.string.lbl_error, this::finish, null, R.style.ThemeOverlay_PrivaTalk_AlertDialog);
    }

    /**
     * Error dialog whose button finishes the activity.
     */
    public void showErrorAndClose(int msgId) {
        if (isFinishing()) {

            return;
        }

        DialogFactory.createAlertDialog(this, R.string.lbl_error, msgId, this::finish);
    }

    /**
     * Any dialog still showing is dismissed first so only one progress dialog exists.
     */
    public void showProgress(int msgId, Object... msgArgs) {

        if (isFinishing()) {

            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = DialogFactory.createProgressDialog(this, R.string.dataloadgin, msgId);
    }

    /**
     * Needs network, a loaded model with id and a local user; unblocking is sent at once, while
     * blocking first asks for confirmation. The requested state is the opposite of the model's
     * current one, and blockUnblockCallback reloads afterwards.
     */
    public void toggleBlock() {

        ContactDetailsActivity thiz = this;

        Executor.MAIN.execute(() -> {

            boolean offline = NetworkUtil.isOffline();

            if (offline) {

                Executor.UI.execute(() -> {

                    Toast.makeText(thiz, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
                });

                return;
            }

            if (model == null || model.getId() == null) {

                Console.error("Can't block. Model is null.");
                return;
            }

            User user = UserRepositorySingletonImpl.INSTANCE.getUser(offline);

            if (user == null) {

                Console.error("User is null");
                return;
            }

            if (model.getBlocked()) {

                ContactsRepositorySingletonImpl
                        .INSTANCE.updateBlockStatus(false, !model.getBlocked(),
                                model.getId(), user.getSipUsername(), blockUnblockCallback);

            } else {

                thiz.runOnUiThread(() -> {

                    // The themed context makes the dialog pick up the custom alert style.
                    ContextThemeWrapper dialogContext = new ContextThemeWrapper(thiz, R.style.AlertDialogCustom);

                    new AlertDialog.Builder(dialogContext, R.style.AlertDialogCustom)
                            .setTitle(getString(R.string.block_messages, Objects.toString(model.getFirstName(), ""), Objects.toString(model.getLastName(), "")))
                            .setMessage(R.string.block_messages_detail)
                            .setPositiveButton(R.string.allow, (d, w) -> {

                                ContactsRepositorySingletonImpl
                                        .INSTANCE.updateBlockStatus(false, !model.getBlocked(),
                                                model.getId(), user.getSipUsername(), blockUnblockCallback);

                                d.dismiss();
                            })
                            .setNegativeButton(R.string.cancel, (d, w) -> d.dismiss())
                            .show();
                });
            }
        });
    }

    /**
     * Applies model to every view on the UI thread, then sets up the actions again; nothing
     * happens while model is null.
     */
    protected void updateView() {

        Runnable updateUI = () -> {

            if (model != null) {

                setFullName(Objects.toString(model.getFirstName(), "") + " " + Objects.toString(model.getLastName(), ""));

                setPTM(model.getPtm());

                setPhoneNumber();

                setEmail();

                setProfileImageFromUrl(model.getImg512());

                // Initials are built only when there is no 512 image, e.g. first "ana" and last
                // "lopez" give "AL"; otherwise the empty string hides them.
                String initials = "";
                if (TextUtils.isEmpty(model.getImg512())) {

                    if (!TextUtils.isEmpty(model.getFirstName())) {
                        initials += model.getFirstName().substring(0, 1).toUpperCase();
                    }

                    if (!TextUtils.isEmpty(model.getLastName())) {
                        initials += model.getLastName().substring(0, 1).toUpperCase();
                    }
                }

                setInitials(initials);

                // Also reruns the send and block button setups, which setupContactActions below
                // repeats.
                setBlocked(model.getBlocked());

                // Presence is shown only for accepted contacts; others always appear offline.
                if (isAccepted()) {

                    setPresence(SIPUtil.presenceActivityTypeFromString(model.getPresence()));

                } else {
                    setPresence(PRESENCE.Offline);
                }

                setupContactActions();
            }
        };

        if (!isFinishing()) {
            runOnUiThread(updateUI);
        }
    }

    /**
     * Renders a phonebook contact from the extras alone, with no repository call, then wires the
     * invite rows.
     */
    private void updatePhonebookView() {

        Runnable updateUI = () -> {

            setFullName(Objects.toString(firstName, "") + " " + Objects.toString(lastName, ""));

            setPTM("");

            setPhoneNumber();

            setEmail();

            boolean isImageSet = false;

            // The avatar is tried first as a local Uri; isImageSet is true when the view holds a
            // drawable after that, and otherwise the same string is loaded as a remote URL.
            Uri imageUri = avatarUrl == null ? null : Uri.parse(avatarUrl);
            if (imageUri != null) {

                contactImage.setImageURI(imageUri);
                if (contactImage.getDrawable() != null) {

                    isImageSet = true;
                }
            }

            if (!isImageSet) {
                setProfileImageFromUrl(avatarUrl);
            }

            String emptyInitials = "";
            // Initials are shown when there is no avatar or the local image did not load, e.g.
            // first "ana" and last "lopez" give "AL".
            if (TextUtils.isEmpty(avatarUrl) || !isImageSet) {

                if (!TextUtils.isEmpty(firstName))
                    emptyInitials += firstName.substring(0, 1).toUpperCase();
                if (!TextUtils.isEmpty(lastName))
                    emptyInitials += lastName.substring(0, 1).toUpperCase();

            }

            setInitials(emptyInitials);

            setupInviteBySms();
            setupInviteByEmail();
        };

        if (!isFinishing()) {
            runOnUiThread(updateUI);
        }
    }
}
