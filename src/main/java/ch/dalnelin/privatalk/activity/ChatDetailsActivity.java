/*
 * Shows a chat's details screen: when it started, the last message with its sender, text and time,
 * and the list of participants, with menu actions to delete or leave the chat and a per-contact
 * sheet to remove a member. The chat ID comes from the launching intent; each view refresh reloads
 * the chat through SekurDataManager, resolves people through the contact cache, user cache and
 * user repository, and fills the views through runOnUiThread. Messaging callbacks and five
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, trigger refreshes or
 * close the screen. The participant set and the last owner-bearing ChatEntity are kept in fields
 * and shared by the view, menu and per-contact action code. Delete, leave and remove requests go
 * to ChatsRepositorySingletonImpl, and their ApiCallback fields hide progress and, for delete and
 * leave, finish the screen and broadcast the deletion.
 */
package ch.dalnelin.privatalk.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.contact.PendingContact;
import ch.dalnelin.privatalk.commons.data.contact.PhonebookContact;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.chat.impl.DeleteChatsBroadcastReceiver;
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageBroadcastReceiver;
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageDeleteBroadcastReceiver;
import ch.dalnelin.privatalk.commons.feature.chat.impl.RemoveFromChatBroadcastReceiver;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.receivers.PresenceBroadcastReceiver;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification;
import ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification;
import ch.dalnelin.privatalk.commons.sip.data.MessageNotification;
import ch.dalnelin.privatalk.commons.sip.data.PresenceNotification;
import ch.dalnelin.privatalk.commons.sip.data.RemovedFromChatNotification;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.feature.chat.ChatContactListAdapter;
import ch.dalnelin.privatalk.feature.contact.ContactListItemActions;
import ch.dalnelin.privatalk.util.DateUtil;
import ch.dalnelin.privatalk.util.DialogFactory;
import ch.dalnelin.privatalk.util.RingtoneUtil;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.dalrovia.commons.data.model.identifiable.Identifiable;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import org.parceler.Parcels;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import annotations.FieldKeep;

/**
 * Acts as its own handler for presence, new-message, message-delete, chat-delete and
 * removed-from-chat broadcasts; the receivers are built with this activity as their callback
 * target.
 */
public class ChatDetailsActivity extends SekurActivity

        implements

        PresenceBroadcastReceiver.Callbacks,
        MessageBroadcastReceiver.Callbacks,
        MessageDeleteBroadcastReceiver.Callbacks,
        DeleteChatsBroadcastReceiver.Callbacks,
        RemoveFromChatBroadcastReceiver.Callbacks {

    // Controls
    private TextView noMessagesTextView;
    /**
     * Bound in onPostResume rather than onCreate, so this label and the other last-message and
     * list views below are null until the first resume.
     */
    private TextView startedLabel;
    private TextView lastMessageTextView;
    private TextView lastMessageTimeTextView;
    private RecyclerView recyclerView;
    /**
     * Bound in onCreate together with progressTextView and participantsLabel, so showProgress and
     * hideProgress can run before the first resume.
     */
    private LinearLayout progressLayout;
    private TextView progressTextView;
    private TextView participantsLabel;
    private TextView lastMessageLabel;

    // Logic objects
    private SekurDataManager dataManager;
    /**
     * Cache of the participants built by getParticipants; null means the next call rebuilds it
     * from the chat entity, and onChatDetailsReceived sets it back to null.
     */
    private Set<Contact> participants;
    /**
     * IDs of messages already handled by onMessageArrived; entries are only added, so a repeated
     * ID is ignored for the life of this activity; the copy-on-write list tolerates reads and
     * writes from different threads.
     */
    private final List<Long> newMessages = new CopyOnWriteArrayList<>();
    /**
     * Tap handler for participant rows, handed to ChatContactListAdapter; it is built in the
     * constructor because it refers to instance methods.
     */
    private final ContactListItemActions actions;
    /**
     * A single executor for message arrivals, so duplicate checks against newMessages and their
     * follow-up work take place one after another.
     */
    private final Executor messageArrivalExecutor = Executor.SINGLE;
    /**
     * Registered with Messaging.INSTANCE in onCreate and removed in onDestroy; only the chat list
     * and chat details callbacks refresh this screen.
     */
    private final MessagingCallback callback;
    /**
     * Result of a delete request started by delete(); on failure it logs and hides progress,
     * leaving the screen open.
     */
    private final ApiCallback deleteChatCallback = new ApiCallback() {

        @Override
        public void onFailure(@NonNull Throwable cause) {

            Console.error(cause);

            // No view work once the activity is finishing, since the request may complete after
            // the user has left.
            if (!isFinishing()) {

                hideProgress();
            }
        }

        @Override
        public <RES> void onSuccess(RES response) {

            if (!isFinishing()) {

                // Posted to the UI thread because it changes views and finishes the activity.
                runOnUiThread(() -> {

                    hideProgress();
                    // finish() runs before the broadcast, so when this activity's own
                    // deleteChatsBroadcastReceiver gets the notice, onChatsDeleted reaches
                    // showInformationAndClose, which sees isFinishing() and shows no dialog.
                    closeView();

                    // Announces the deleted chat ID under BROADCAST_DELETE_CHATS so other screens
                    // listening for chat deletions can react.
                    DeleteChatsNotification notification = new DeleteChatsNotification();

                    List<Long> chatIds = new ArrayList<>();
                    chatIds.add(chatId);
                    notification.setChatIds(chatIds);

                    Intent broadcast = new Intent(Const.BROADCAST_DELETE_CHATS);
                    broadcast.putExtra(Const.BROADCAST_PAYLOAD, Parcels.wrap(notification));
                    sendBroadcast(broadcast);
                });
            }
        }
    };
    /**
     * Result of a remove-member request; only progress is hidden, because the row was already
     * removed from the adapter in showBottomSheetMenu before the request was sent.
     */
    private final ApiCallback removeUserFromChatCallback = new ApiCallback() {

        @Override
        public void onFailure(@NonNull Throwable cause) {

            Console.error(cause);

            if (!isFinishing()) {

                hideProgress();
            }
        }

        @Override
        public <RES> void onSuccess(RES response) {

            if (!isFinishing()) {

                runOnUiThread(() -> {

                    hideProgress();
                });
            }
        }
    };
    /**
     * Result of leaving the chat; on success it closes the screen and broadcasts the chat as
     * deleted, the same way deleteChatCallback does.
     */
    private final ApiCallback leaveChatCallback = new ApiCallback() {

        @Override
        public void onFailure(@NonNull Throwable cause) {

            Console.error(cause);

            if (!isFinishing()) {

                hideProgress();
            }
        }

        @Override
        public <RES> void onSuccess(RES response) {

            if (!isFinishing()) {

                runOnUiThread(() -> {

                    hideProgress();
                    closeView();

                    DeleteChatsNotification notification = new DeleteChatsNotification();

                    List<Long> chatIds = new ArrayList<>();
                    chatIds.add(chatId);
                    notification.setChatIds(chatIds);

                    Intent broadcast = new Intent(Const.BROADCAST_DELETE_CHATS);
                    broadcast.putExtra(Const.BROADCAST_PAYLOAD, Parcels.wrap(notification));
                    sendBroadcast(broadcast);
                });
            }
        }
    };

    // Receivers etc
    private PresenceBroadcastReceiver presenceBroadcastReceiver;
    private MessageBroadcastReceiver messageBroadcastReceiver;
    private DeleteChatsBroadcastReceiver deleteChatsBroadcastReceiver;
    private MessageDeleteBroadcastReceiver messageDeleteBroadcastReceiver;
    private RemoveFromChatBroadcastReceiver removeFromChatBroadcastReceiver;

    // Adapters
    private ChatContactListAdapter adapter;

    // Data
    private ChatEntity chatEntity;
    private Menu menu;
    private String pendingContacts;
    /**
     * Set from the intent in onCreate; -1 when the CHAT_ID extra is missing, in which case the
     * chat lookup in onCreate finds nothing and the screen closes.
     */
    long chatId;

    /**
     * Builds the participant tap handler and the messaging callback, which both reach back into
     * this instance.
     */
    public ChatDetailsActivity() {
        super();

        // A tap opens the member sheet only when the current user owns the chat, the tapped
        // contact is not the owner, and the contact is not a PhonebookContact (pending invitees
        // built from JSON).
        actions = contact -> {

            Executor.MAIN.execute(() -> {

                // The owner check goes through Executor.MAIN, and the sheet itself is then shown
                // through runOnUiThread.
                if (meChatOwner(NetworkUtil.isOffline())) {

                    if (!isChatOwner(contact)) {

                        if (!(contact instanceof PhonebookContact)) {

                            runOnUiThread(() -> {

                                // Null names become empty strings, so first "Ana" with a null last
                                // name yields "Ana " and then "Ana" after trim.
                                String firstName = Objects.toString(contact.getFirstName(), "");
                                String lastName = Objects.toString(contact.getLastName(), "");
                                String payload = firstName + " " + lastName;
                                payload = payload.trim();
                                showBottomSheetMenu(payload, contact);
                            });
                        }
                    }
                }
            });
        };

        // Only chat list and chat details results refresh the screen; send, delete and failure
        // events are logged, and download, upload, region and creation events are ignored.
        callback = new MessagingCallback() {

            @Override
            public void onChatCreated(Long errorCode, UUID chatId, String errorMessage) {

            }

            @Override
            public void onCreateChatError(Throwable cause) {

            }

            @Override
            public void onChatListReceived(List<ChatEntity> chats) {

                ChatDetailsActivity.this.updateView();
            }

            @Override
            public void onChatListError(Throwable cause) {

                Console.error(cause);
            }

            @Override
            public void onChatDetailsReceived(ChatEntity chat) {

                // The cache is cleared through runOnUiThread, the thread on which updateView later
                // calls getParticipants, so the refresh can rebuild the list from the new details.
                runOnUiThread(() -> participants = null);
                ChatDetailsActivity.this.updateView();
            }

            @Override
            public void onChatDetailsError(Throwable cause) {

                Console.error(cause);
            }

            @Override
            public void onMessageCreated(MessageEntity message) {

            }

            @Override
            public void onMessageSent(MessageEntity message) {

                Console.log("Message sent");
            }

            // The message may be null, so the log falls back to a fixed text instead of reading
            // its ID.
            @Override
            public void onMessageFailed(MessageEntity message) {

                if (message != null) {

                    Console.error("Message failed: " + message.getId());

                } else {

                    Console.error("Message failed: null message");
                }
            }

            @Override
            public void onMessageDeleted(boolean failureFlag) {

                Console.log("Message deleted");
            }

            @Override
            public void onMessageDeletionFailed(Exception cause) {

                Console.error(cause);
            }

            @Override
            public void onDownloadStarted(long id) {

            }

            @Override
            public void onDownloadProgress(MessageEntity message, long id) {

            }

            @Override
            public void onDownloadFailed(long id) {

            }

            @Override
            public void onDownloadCompleted(long id) {

            }

            @Override
            public void onUploadStarted(MessageEntity message) {

            }

            @Override
            public void onUploadProgress(MessageEntity message, long id) {

            }

            @Override
            public void onUploadFailed(MessageEntity message, long id) {

            }

            @Override
            public void onUploadSent(MessageEntity message) {

            }

            @Override
            public void onRegionsListReceived(List<Region> regions) {

            }

            @Override
            public void onRegionsListError(Throwable error) {

            }

            @Override
            public void onMessageMarked(MessageEntity message, boolean fromDownload) {

            }
        };
    }

    /**
     * Safe to call more than once: a second call returns without calling finish again.
     */
    final void closeView() {

        if (isFinishing()) {

            return;
        }

        finish();
    }

    /**
     * Nothing is deleted unless the user confirms; the confirm action calls delete().
     */
    private void confirmChatDeletion() {

        DialogFactory.createConfirmationDialog(
                this,
                R.string.warning,
                R.string.confirm_chat_deletion,
                () -> delete()
        );
    }

    /**
     * Loads the chat from the data manager to get its ID; if the lookup throws or yields no chat
     * or no ID, it logs "Model is null" without showing progress or sending a request.
     */
    private void delete() {

        Identifiable model = null;

        try {

            model = getManager().get(chatId);

        } catch (Throwable e) {

            Console.error("Failed to obtain chat entity for ID: %d", chatId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (model != null) {

            if (model.getId() != null) {

                // Progress is shown only once a request is really sent, so deleteChatCallback
                // always has a matching indicator to hide.
                showProgress();

                ChatsRepositorySingletonImpl.INSTANCE.deleteChat(
                        model.getId(),
                        deleteChatCallback
                );

                return;
            }
        }

        Console.error("Model is null");
    }

    /**
     * Formats a date as a long date plus a short time in the default locale and puts both into the
     * chat_details_date_time string; a null date gives an empty string.
     */
    private String formatTime(Date date) {

        if (date == null) {

            return "";
        }

        DateFormat df1 = DateFormat.getDateInstance(DateFormat.LONG);
        DateFormat df2 = DateFormat.getTimeInstance(DateFormat.SHORT);

        String formattedDate = df1.format(date);
        String formattedTime = df2.format(date);

        return getString(R.string.chat_details_date_time, formattedDate, formattedTime);
    }

    /**
     * Asks Messaging for fresh details; the answer arrives in callback.onChatDetailsReceived,
     * which clears the participant cache and calls updateView.
     */
    final void getChatDetails() {

        Messaging.INSTANCE.getChatDetails(chatId);
    }

    /**
     * Obtains the data manager on first use and keeps it; if obtaining throws, the error is
     * logged, the activity finishes, and null is returned, so every caller's get() happens inside
     * a try block that catches the resulting exception.
     */
    private SekurDataManager getManager() {

        if (dataManager != null) {

            return dataManager;
        }

        try {

            dataManager = SekurDataManager.Companion.obtain();

        } catch (Throwable e) {

            Console.error(e);

            if (!isFinishing()) {

                finish();
            }
        }

        return dataManager;
    }

    /**
     * Builds the participant list and caches it in the participants field. The field is reset when
     * chat details are received; until then later calls return a new LinkedList copy of the cached
     * result. The current user is always added last.
     */
    private List<Contact> getParticipants(boolean offline) {

        // A cache hit returns a fresh LinkedList, so callers can change the list without touching
        // the cached set.
        if (participants != null) {

            return new LinkedList<>(participants);
        }

        // A HashSet, so a contact equal to one already added is kept once, and the returned list
        // follows the set's iteration order rather than the order of adding.
        participants = new HashSet<>();

        ChatEntity chatEntity = null;

        try {

            chatEntity = getManager().get(chatId);

        } catch (Throwable e) {

            Console.error("Failed to obtain chat entity for ID: %d", chatId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (chatEntity != null) {

            // this.chatEntity is replaced only by a loaded chat that has an owner; meChatOwner
            // reads this field, so an earlier owned entity stays in use when a later load has
            // none.
            if (chatEntity.owner != null) {

                this.chatEntity = chatEntity;
            }
        }

        if (chatEntity != null) {

            // With no account IDs on the chat, participants come from the pending-contacts extra
            // instead, if the intent carried one.
            List<Long> ids = chatEntity.getAccountsIdsParsed();

            if (ids.isEmpty() && !TextUtils.isEmpty(pendingContacts)) {

                Console.log("%s :: Raw = %s", "Get participants :: Pending contacts ", pendingContacts);

                // Items are separated by "!!!"; an input of "15!!!{...}" gives the items "15" and
                // "{...}", the first read as a contact ID and the second as JSON.
                final String[] cumbersome = pendingContacts.split("!!!");

                Console.log("%s :: Parsed = %s", "Get participants :: Pending contacts ", cumbersome);

                for (String item : cumbersome) {

                    String id = item.trim();

                    Console.log("%s :: Trimmed Id = %s", "Get participants :: Pending contacts ", id);

                    // All-digit items are cached contact IDs; any other item is parsed as a
                    // PendingContact JSON object.
                    if (TextUtils.isDigitsOnly(id)) {

                        try {

                            long cId = Long.parseLong(id);

                            Console.log("%s :: Contact Id = %s", "Get participants :: Pending contacts ", cId);

                            Identifiable contact = ContactsCacheSingletonImpl.INSTANCE.getContact(cId);

                            Console.log("%s :: Contact Contact to add: %s", "Get participants :: Pending contacts ", contact.getId());

                            ((Set) participants).add(contact);

                        } catch (Exception e) {

                            // Any exception while resolving an item is logged and only that item
                            // is skipped; the loop goes on with the rest.
                            Console.error("%s :: ERROR: %s", "Get participants :: Pending contacts ", e.getMessage());
                            Console.error(e);
                        }

                    } else {

                        try {

                            Console.log("%s :: Deserializing: %s", "Get participants :: Pending contacts ", id);

                            Gson gson = new Gson();
                            PendingContact contact = gson.fromJson(id, PendingContact.class);

                            Console.log("%s :: Deserialized: %s", "Get participants :: Pending contacts ", contact);

                            // Pending contacts become PhonebookContact instances, which the row
                            // tap handler ignores, so they never get the remove sheet.
                            participants.add(getPhonebookContact(contact));

                        } catch (Exception e) {

                            Console.error("%s :: ERROR: %s", "Get participants :: Pending contacts ", e.getMessage());
                            Console.error(e);
                        }
                    }
                }

            } else {

                // Indexed loop because the chat keeps parallel lists: account IDs, contact IDs,
                // full names and SIP IDs share the same index for each person.
                for (int i = 0; i < ids.size(); i++) {

                    Long accountId = ids.get(i);

                    // Null or non-positive account IDs are skipped, so no placeholder row is made
                    // for them.
                    if (accountId == null || accountId <= 0) {

                        Console.error("Invalid account id: %s", accountId);
                        continue;
                    }

                    // The contact cache is tried first; a hit is used as is.
                    Contact contact = ContactsCacheSingletonImpl.INSTANCE.getContactByAccountId(accountId);

                    if (contact != null) {

                        participants.add(contact);

                    } else {

                        // Not cached: build the contact from the chat's own participant data

                        contact = new Contact();

                        try {

                            // A failure to read the contact ID list only leaves the contact
                            // without an ID; the other fields are still filled from the chat.
                            List<Long> contactIds = chatEntity.takeContactIdsParsed("chatDetailsActivity.getParticipants");
                            contact.setId(contactIds.get(i));

                        } catch (Throwable e) {

                            Console.error(e);
                        }

                        String name = chatEntity.getFullNamesParsed().get(i);

                        if (!TextUtils.isEmpty(name)) {

                            // Splits on runs of whitespace: "Maria Luisa Perez" gives first name
                            // and username "Maria" and last name "Luisa"; a third word is not
                            // kept.
                            String[] broken = name.split("\\s+");

                            if (broken.length > 0) {

                                contact.setUsername(broken[0]);
                                contact.setFirstName(broken[0]);
                            }

                            if (broken.length > 1) {

                                contact.setLastName(broken[1]);
                            }
                        }

                        // Account and SIP IDs are taken from the same index i as the name, keeping
                        // the fallback contact aligned with the chat's lists.
                        contact.setAccountId(chatEntity.getAccountsIdsParsed().get(i));
                        contact.setSip(chatEntity.getSipIdsParsed().get(i));

                        participants.add(contact);
                    }
                }
            }
        }

        // The current user is added on every rebuild, whether or not the chat's own lists include
        // them.
        Contact meContact = new Contact();

        User me = UserRepositorySingletonImpl.INSTANCE.getUser(offline);

        if (me != null) {

            if (me.getAccountID() != null) {

                // The user stores the account ID as a string; it becomes both the contact ID and
                // the account ID of the entry.
                long accountId = Long.parseLong(me.getAccountID());

                meContact.setId(accountId);
                meContact.setAccountId(accountId);

            } else {

                // With no account ID the entry still gets name, presence and images but no IDs.
                Console.error("Account ID is null");
            }

            meContact.setFirstName(me.getFirstName());
            meContact.setLastName(me.getLastName());
            meContact.setPresence(me.getPresence());

            meContact.setImg512(me.getImg512());
            meContact.setImg256(me.getImg256());
            meContact.setImg128(me.getImg128());

        } else {

            Console.error("User is null");
        }

        participants.add(meContact);

        return new LinkedList<>(participants);
    }

    /**
     * Wraps a pending contact in a phonebook contact: its email and SMS number each go into a
     * one-element list as they are, and its name is "first last" with nulls as empty strings and
     * the ends trimmed.
     */
    @NonNull
    private static PhonebookContact getPhonebookContact(PendingContact contact) {

        com.dalrovia.commons.phonebook.PhonebookContact pbc = new com.dalrovia.commons.phonebook.PhonebookContact();

        ArrayList<String> emails = new ArrayList<>();
        emails.add(contact.getEmail());
        pbc.setEmail(emails);

        ArrayList<String> phones = new ArrayList<>();
        phones.add(contact.getSms());
        pbc.setPhone(phones);

        String firstName = Objects.toString(contact.getFirstname(), "");
        String lastName = Objects.toString(contact.getLastname(), "");
        String name = firstName + " " + lastName;
        name = name.trim();
        pbc.setName(name);

        return new PhonebookContact(pbc);
    }

    @Override
    protected boolean getFitInsideSystemBoundaries() {

        return true;
    }

    /**
     * Reverses showNoMessagesInChat; called after the last message text has been set.
     */
    private void hideNoMessagesInChat() {

        if (isFinishing()) {

            return;
        }

        lastMessageLabel.setVisibility(View.VISIBLE);
        lastMessageTextView.setVisibility(View.VISIBLE);
        lastMessageTimeTextView.setVisibility(View.VISIBLE);
        noMessagesTextView.setVisibility(View.GONE);
    }

    /**
     * Runs through runOnUiThread so it can be called from API callbacks; the participants label is
     * shown again once the progress row hides.
     */
    public void hideProgress() {

        if (isFinishing()) {

            return;
        }

        runOnUiThread(() -> {

            progressLayout.setVisibility(View.GONE);
            participantsLabel.setVisibility(View.VISIBLE);
        });
    }

    @Override
    @FieldKeep
    protected View mainView() {

        return findViewById(R.id.activity_chat_details_layout);
    }

    /**
     * True only when the contact's account ID equals the chat owner's account ID; a null contact,
     * account ID, chat or owner gives false.
     */
    private boolean isChatOwner(Contact contact) {

        ChatEntity chatEntity = null;

        try {

            chatEntity = getManager().get(chatId);

        } catch (Throwable e) {

            Console.error("Failed to obtain chat entity for ID: %d", chatId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (chatEntity != null) {

            if (chatEntity.owner != null) {

                this.chatEntity = chatEntity;
            }
        }

        if (contact != null) {

            Long accountId = contact.getAccountId();

            if (accountId != null) {

                if (chatEntity != null) {

                    Long chatOwner = chatEntity.owner;

                    if (chatOwner != null) {

                        if (chatOwner.equals(accountId)) {

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A chat counts as a group when it lists more than one contact ID; two IDs give true, one
     * gives false, and a failed lookup gives false.
     */
    private boolean isGroupChat() {

        ChatEntity chatEntity;

        try {

            chatEntity = getManager().get(chatId);

            if (chatEntity != null) {

                return chatEntity.takeContactIdsParsed("chatDetailsActivity.isGroupChat").size() > 1;
            }

        } catch (Throwable e) {

            Console.error("Failed to obtain chat entity for ID: %d", chatId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }

    /**
     * Lets the current user leave a group: offline it shows a toast and sends nothing; otherwise
     * it sends the cached user's name and SIP username with leaveChatCallback.
     */
    private void leaveChat() {

        Executor.MAIN.execute(() -> {

            boolean offline = NetworkUtil.isOffline();

            if (offline) {

                toastOffline();

                return;
            }

            try {

                User me = UserCacheSingletonImpl.INSTANCE.get();

                if (me != null) {

                    // Null name parts become empty strings and the result is not trimmed, so a
                    // user with only a first name "Ana" sends "Ana ".
                    String myName = Objects.toString(me.getFirstName(), "") + " " + Objects.toString(me.getLastName(), "");

                    ChatsRepositorySingletonImpl.INSTANCE.removeUserFromChat(
                            chatId,
                            leaveChatCallback,
                            myName,
                            me.getSipUsername()
                    );

                } else {

                    // With no cached user no request is sent; the condition is only recorded to
                    // Crashlytics.
                    IllegalStateException exception = new IllegalStateException("Null user instance");
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }

            } catch (IllegalArgumentException e) {

                // An IllegalArgumentException from the request is passed to the same failure path,
                // which logs it and hides progress.
                leaveChatCallback.onFailure(e);
            }
        });
    }

    /**
     * Checks whether the current user owns the chat by comparing the parsed user account ID to
     * this.chatEntity.owner; a missing user, account ID, entity or owner, or an unparseable ID,
     * gives false.
     */
    private boolean meChatOwner(boolean offline) {

        User me = UserRepositorySingletonImpl.INSTANCE.getUser(offline);

        ChatEntity chatEntity = null;

        try {

            chatEntity = getManager().get(chatId);

        } catch (Throwable e) {

            Console.error("Failed to obtain chat entity for ID: %d", chatId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (chatEntity != null) {

            if (chatEntity.owner != null) {

                this.chatEntity = chatEntity;
            }
        }

        if (me != null) {

            if (me.getAccountID() != null) {

                try {

                    long meAccountIdLong = Long.parseLong(me.getAccountID());
                    // Boxed so equals compares values with the owner's Long rather than object
                    // identity.
                    Long meAccountId = meAccountIdLong;

                    if (this.chatEntity != null) {

                        Long chatOwner = this.chatEntity.owner;

                        if (chatOwner != null) {

                            if (chatOwner.equals(meAccountId)) {

                                return true;
                            }
                        }
                    }

                } catch (NumberFormatException e) {

                    Console.error(e);
                }
            }
        }

        return false;
    }

    /**
     * Closes with a notice when any of the deleted chat IDs is this one; the Long is unboxed for
     * the comparison, and the loop stops at the first match.
     */
    @Override
    public void onChatsDeleted(List<Long> chats) {

        for (Long id : chats) {

            if (id != null) {

                if (id == chatId) {

                    showInformationAndClose(R.string.chat_details_chat_deleted_notification);

                    break;
                }
            }
        }
    }

    /**
     * Order matters: progress views are bound first for showProgress and hideProgress, the chat ID
     * is read before any lookup, and the receivers are registered even when the chat is missing so
     * onDestroy's unregister calls always have something to unregister.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_details);

        progressLayout = findViewById(R.id.linear_layout_progress);
        progressTextView = findViewById(R.id.text_view_progress);
        participantsLabel = findViewById(R.id.text_view_participant);

        Intent intent = getIntent();
        chatId = intent.getLongExtra(Const.CHAT_ID, -1);
        pendingContacts = intent.getStringExtra(Const.CHAT_PENDING_CONTACTS);

        // Registered before the chat lookup so no chat list or details result is missed while the
        // screen opens.
        Messaging.INSTANCE.register(callback);

        presenceBroadcastReceiver = new PresenceBroadcastReceiver(this);
        messageBroadcastReceiver = new MessageBroadcastReceiver(this);
        messageDeleteBroadcastReceiver = new MessageDeleteBroadcastReceiver(this);
        deleteChatsBroadcastReceiver = new DeleteChatsBroadcastReceiver(this);
        removeFromChatBroadcastReceiver = new RemoveFromChatBroadcastReceiver(this);

        Identifiable chat = null;

        try {

            chat = getManager().get(chatId);

        } catch (Exception e) {

            Console.error("Failed to obtain chat entity for ID: %d", chatId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (chat != null) {

            Console.log("Chat ID: %d", chat.getId());

            // The menu may not exist yet, in which case updateMenu only logs a warning;
            // onPrepareOptionsMenu runs the same update once it does.
            Executor.MAIN.execute(() -> {

                boolean offline = NetworkUtil.isOffline();
                updateMenu(offline);
            });

        } else {

            Console.error("Chat entity is null");

            closeView();
        }

        registerReceiver(
                presenceBroadcastReceiver,
                new IntentFilter(Const.BROADCAST_PRESENCE)
        );

        registerReceiver(
                messageBroadcastReceiver,
                new IntentFilter(Const.BROADCAST_MESSAGE)
        );

        registerReceiver(
                messageDeleteBroadcastReceiver,
                new IntentFilter(Const.BROADCAST_MESSAGE_DELETE)
        );

        registerReceiver(
                deleteChatsBroadcastReceiver,
                new IntentFilter(Const.BROADCAST_DELETE_CHATS)
        );

        registerReceiver(
                removeFromChatBroadcastReceiver,
                new IntentFilter(Const.BROADCAST_CHAT_REMOVE)
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_chat_details, menu);

        return true;
    }

    @Override
    protected void onDestroy() {

        // Mirrors onCreate: the messaging callback and all five receivers are removed before the
        // base class tears down.
        Messaging.INSTANCE.unregister(callback);

        unregisterReceiver(presenceBroadcastReceiver);
        unregisterReceiver(messageBroadcastReceiver);
        unregisterReceiver(messageDeleteBroadcastReceiver);
        unregisterReceiver(deleteChatsBroadcastReceiver);
        unregisterReceiver(removeFromChatBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * Refreshes the screen when a message for this chat arrives; synchronized so overlapping calls
     * load the chat and hand work to the single executor one at a time.
     */
    @Override
    public synchronized void onMessageArrived(MessageNotification messageNotification) {

        if (messageNotification == null) {

            return;
        }

        ChatEntity chatEntity = null;

        try {

            chatEntity = getManager().get(chatId);

        } catch (Throwable e) {

            Console.error("Failed to obtain chat entity for ID: %d", chatId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (chatEntity != null) {

            if (chatEntity.owner != null) {

                this.chatEntity = chatEntity;
            }
        }

        // Final copy of the entity for use inside the executor task and the OnObtain callback.
        final ChatEntity entity = chatEntity;

        messageArrivalExecutor.execute(() -> {

            Long messageId = messageNotification.getMessageId();
            long msgId = messageId;

            // A notification already seen is ignored, so a message delivered twice plays the sound
            // and refreshes details only once.
            if (newMessages.contains(messageId)) {

                Console.warning("onMessageArrived(), Message with ID already received: %d", messageId);

                return;
            }

            newMessages.add(messageId);

            Console.log("onMessageArrived(), ID: " + msgId + ", executor='%s'", messageArrivalExecutor.hashCode());

            //Check if the last message from this notification is in the current chat.
            if (entity != null) {

                if (entity.getId() != null) {

                    // longValue on both sides compares values; comparing the two Long objects with
                    // == would compare identities.
                    if (messageNotification.getChatId().longValue() == entity.getId().longValue()) {

                        // The loaded messages are not used here; completing the load is what
                        // triggers the sound and the details refresh.
                        ChatsRepositorySingletonImpl.INSTANCE.obtainMessages(false, entity.getId(), new OnObtain<List<MessageEntity>>() {

                            @Override
                            public void onCompleted(List<MessageEntity> messages) {

                                // A chat ID of 0 is treated as invalid and skips the sound and the
                                // refresh.
                                if (entity.getId() != null) {

                                    if (entity.getId() != 0) {

                                        playNotificationSound();
                                        getChatDetails();

                                        return;
                                    }
                                }

                                Console.error("Chat ID is invalid");
                            }

                            @Override
                            public void onFailure(@NonNull Throwable error) {

                                Console.error(error);
                            }

                        }, "Chat details activity -> onMessageArrived");
                    }
                }
            }
        });
    }

    /**
     * Refreshes details only when the deletion belongs to this chat; notices for other chats are
     * ignored.
     */
    @Override
    public void onMessageDeleted(MessageDeleteNotification notification) {

        if (notification.getChatId() == chatId) {

            getChatDetails();
        }
    }

    /**
     * Home goes back; delete and leave first check connectivity through Executor.MAIN, then toast
     * or go ahead; the leave branch returns the base class result instead of true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBack();

            return true;
        }

        if (item.getItemId() == R.id.delete) {

            Executor.MAIN.execute(() -> {

                boolean offline = NetworkUtil.isOffline();

                if (offline) {

                    // The toast is posted through Executor.UI, the same path the delete branch
                    // uses for its confirmation dialog.
                    Executor.UI.execute(() -> {

                        Toast.makeText(
                                this,
                                R.string.error_offline_chat_details_action,
                                Toast.LENGTH_SHORT
                        ).show();
                    });

                } else {

                    Executor.UI.execute(this::confirmChatDeletion);
                }
            });

            return true;
        }

        if (item.getItemId() == R.id.leave) {

            Executor.MAIN.execute(() -> {

                boolean offline = NetworkUtil.isOffline();

                if (offline) {

                    Executor.UI.execute(() -> {

                        Toast.makeText(
                                this,
                                R.string.error_offline_chat_details_action,
                                Toast.LENGTH_SHORT
                        ).show();
                    });

                } else {

                    leaveChat();
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Views used by the last-message setters are bound here before updateView runs, and any
     * progress left showing from before the pause is hidden.
     */
    @Override
    protected void onPostResume() {

        super.onPostResume();

        hideProgress();

        noMessagesTextView = findViewById(R.id.text_view_no_messages);
        recyclerView = findViewById(R.id.recycler_view);
        startedLabel = findViewById(R.id.text_view_started);
        lastMessageTextView = findViewById(R.id.text_view_last_message);
        lastMessageLabel = findViewById(R.id.text_view_last_message_from);
        lastMessageTimeTextView = findViewById(R.id.text_view_last_message_time);

        updateView();
    }

    /**
     * Keeps the menu so updateMenu, which returns early while it is null, can later change item
     * visibility.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        this.menu = menu;

        Executor.MAIN.execute(() -> {

            boolean offline = NetworkUtil.isOffline();
            updateMenu(offline);
        });

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finds the first participant whose ID matches the notification's contact, stores the new
     * presence through the contacts repository and refreshes the view when that succeeds; other
     * participants are not checked after the match.
     */
    @Override
    public void onPresenceChanged(PresenceNotification presenceNotification) {

        Executor.MAIN.execute(() -> {

            for (Contact contact : getParticipants(NetworkUtil.isOffline())) {

                if (contact.getId() != null) {

                    if (presenceNotification.getContactId() == contact.getId()) {

                        ContactsRepositorySingletonImpl.INSTANCE.updatePresence(
                                presenceNotification.getContactId(),
                                presenceNotification.getPresence(),
                                new ApiCallback() {

                                    @Override
                                    public void onFailure(@NonNull Throwable cause) {

                                        Console.error(cause);
                                    }

                                    @Override
                                    public <RES> void onSuccess(RES response) {

                                        ChatDetailsActivity.this.updateView();
                                    }
                                }
                        );

                        break;
                    }
                }
            }
        });
    }

    /**
     * Closes with a notice without checking which chat the notification is for.
     */
    @Override
    public void onRemovedFromChat(RemovedFromChatNotification removedFromChatNotification) {

        showInformationAndClose(R.string.chat_details_chat_deleted_notification);
    }

    /**
     * Shows an error dialog whose action finishes the activity; nothing is shown once the activity
     * is finishing.
     */
    public void showErrorAndClose(int msgId) {

        if (isFinishing()) {

            return;
        }

        // finish is passed as the dialog's action, so the screen closes only through the dialog.
        DialogFactory.createAlertDialog(this, R.string.error, msgId, this::finish);
    }

    final void playNotificationSound() {

        RingtoneUtil.play();
    }

    /**
     * Like showErrorAndClose but with an information dialog; used when this chat is deleted or the
     * user is removed from it.
     */
    public void showInformationAndClose(int msgId) {

        if (isFinishing()) {

            return;
        }

        DialogFactory.createInformationDialog(
                this,
                msgId,
                R.string.info,
                this::finish
        );
    }

    /**
     * Progress with a blank message; the overload below shows a string resource instead. Both hide
     * the participants label while progress is visible.
     */
    private void showProgress() {

        if (isFinishing()) {

            return;
        }

        runOnUiThread(() -> {

            participantsLabel.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            progressTextView.setText("");
        });
    }

    public void showProgress(int msgId) {

        if (isFinishing()) {

            return;
        }

        runOnUiThread(() -> {

            participantsLabel.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            progressTextView.setText(msgId);
        });
    }

    /**
     * Asks the server to remove a member, identified by name and SIP ID; offline it only toasts,
     * and the result goes to removeUserFromChatCallback.
     */
    private void removeUserFromChat(Contact contact) {

        Executor.MAIN.execute(() -> {

            boolean offline = NetworkUtil.isOffline();

            if (offline) {

                toastOffline();

            } else {

                // Null name parts become empty strings, and the name is sent untrimmed.
                String contactName = Objects.toString(contact.getFirstName(), "") + " " + Objects.toString(contact.getLastName(), "");

                ChatsRepositorySingletonImpl.INSTANCE.removeUserFromChat(
                        chatId,
                        removeUserFromChatCallback,
                        contactName,
                        contact.getSip()
                );
            }
        });
    }

    /**
     * Fills the "started" label from the chat's creation date; it touches views directly, so it
     * must run on the UI thread, as updateView does.
     */
    private void setChatStartedTime() {

        if (isFinishing()) {

            return;
        }

        if (isFinishing()) {

            return;
        }

        ChatEntity chatEntity = null;

        try {

            chatEntity = getManager().get(chatId);

        } catch (Throwable e) {

            Console.error("Failed to obtain chat entity for ID: %d", chatId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (chatEntity != null) {

            if (chatEntity.owner != null) {

                this.chatEntity = chatEntity;
            }
        }

        final ChatEntity entity = chatEntity;

        if (entity == null) {

            Console.error("Chat is null");

            return;
        }

        // formatTime gives an empty string for a null creation date, so the label then shows its
        // template with an empty date.
        startedLabel.setText(getString(R.string.chat_details_chat_start, formatTime(entity.dateCreated)));
    }

    /**
     * Finds the sender of the last message through Executor.MAIN and sets the "last message from"
     * label on the UI thread: a cached contact by account ID first, else the current user when the
     * account IDs match, else only a log entry.
     */
    private void setLastMessageFrom() {

        if (isFinishing()) {

            return;
        }

        Executor.MAIN.execute(() -> {

            try {

                boolean offline = NetworkUtil.isOffline();

                ChatEntity chatEntity = getManager().obtain().getChats().getById(chatId);

                if (chatEntity != null) {

                    final MessageEntity message = chatEntity.getLastMessage(true);

                    runOnUiThread(() -> {

                        if (message != null) {

                            try {

                                Long accountId = message.accountId;

                                if (accountId != null && accountId > 0) {

                                    Contact contact = ContactsCacheSingletonImpl.INSTANCE.getContactByAccountId(accountId);

                                    User me = UserRepositorySingletonImpl.INSTANCE.getUser(offline);

                                    if (contact == null) {

                                        if (me != null) {

                                            if (me.getAccountID() != null) {

                                                // The user's account ID is a string, so the sender
                                                // ID is compared as text: sender 42 matches a user
                                                // account ID of "42".
                                                if (accountId.toString().equals(me.getAccountID())) {

                                                    contact = new Contact();
                                                    contact.setFirstName(me.getFirstName());
                                                    contact.setLastName(me.getLastName());
                                                }
                                            }
                                        }
                                    }

                                    if (contact != null) {

                                        // Null parts become empty and the ends are trimmed, so a
                                        // sender with only a last name "Perez" shows as "Perez".
                                        String fullName = Objects.toString(contact.getFirstName(), "") + " " + Objects.toString(contact.getLastName(), "");
                                        fullName = fullName.trim();

                                        lastMessageLabel.setText(getString(R.string.chat_fragment_last_message_from, fullName));

                                    } else {

                                        Console.error("Could not find contact for the account ID: %d", accountId);
                                    }

                                } else {

                                    Console.error("Invalid account ID: %d", accountId);
                                }

                            } catch (Throwable e) {

                                // Any failure while setting the label finishes the activity once.
                                if (!isFinishing()) {

                                    Console.error(e);

                                    finish();
                                }
                            }
                        }
                    });
                }

            } catch (Throwable e) {

                Console.error(e);

                if (!isFinishing()) {

                    finish();
                }
            }
        });
    }

    /**
     * Loads the last message through Executor.MAIN, looks up an attached file share for it, then
     * on the UI thread sets its text and the no-messages state; a chat with no last message leaves
     * the views unchanged.
     */
    private void setLastMessageText() {

        if (isFinishing()) {

            return;
        }

        Executor.MAIN.execute(() -> {

            try {

                ChatEntity chatEntity = getManager().obtain().getChats().getById(chatId);

                if (chatEntity != null) {

                    final MessageEntity message = chatEntity.getLastMessage(true);

                    if (message != null) {

                        FileShareEntity share = null;

                        if (message.getId() != null) {

                            // The share lookup runs only for a message with a valid ID; a failed
                            // lookup is recorded and the text is still shown without the media
                            // icon.
                            if (message.hasValidId()) {

                                try {

                                    share = getManager().obtain().getShares().getByMessageId(message.getId());

                                } catch (Throwable e) {

                                    Console.error("Failed to get share for message ID: %d", message.getId());
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }

                        final FileShareEntity fileShare = share;

                        runOnUiThread(() -> {

                            try {

                                Console.log("Setting the last message text to: " + message.getText());
                                lastMessageTextView.setText(message.getText());
                                // Puts the media icon at the start of the text when the message
                                // has a file share; 0 means no drawable.
                                lastMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(

                                        fileShare != null ? R.drawable.ic_menu_media_24dp : 0, 0, 0, 0
                                );
                                hideNoMessagesInChat();

                            } catch (Throwable e) {

                                if (!isFinishing()) {

                                    finish();
                                }
                            }
                        });
                    }
                }

            } catch (Throwable e) {

                Console.error(e);

                if (!isFinishing()) {

                    finish();
                }
            }
        });
    }

    /**
     * Sets the last message time after DateUtil.applyTimezone adjusts the creation date; a failed
     * chat lookup is logged and recorded, and the label keeps its previous text.
     */
    private void setLastMessageTime() {

        if (isFinishing()) {

            return;
        }

        Executor.MAIN.execute(() -> {

            try {

                final ChatEntity entity = getManager().get(chatId);

                if (entity != null) {

                    MessageEntity message = entity.getLastMessage(true);

                    runOnUiThread(() -> {

                        if (message != null) {

                            Date applied = DateUtil.applyTimezone(message.dateCreated);
                            lastMessageTimeTextView.setText(formatTime(applied));
                        }
                    });
                }

            } catch (Throwable e) {

                Console.error("Failed to obtain chat entity for ID: %d", chatId);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * Needs the chat entity because the adapter is built with it; the first call creates the
     * adapter and sets up the list, and later calls only replace the contact list.
     */
    private void setParticipantsToDisplay(List<Contact> contacts) {

        ChatEntity chatEntity = null;

        try {

            chatEntity = getManager().get(chatId);

        } catch (Throwable e) {

            Console.error(e);
        }

        final ChatEntity entity = chatEntity;

        if (entity == null) {

            Console.error("Got null chat for the chatID: %d", chatId);

            return;
        }

        // The adapter is created or updated on the UI thread, which also keeps adapter creation
        // and setupRecyclerView to a single thread.
        if (!isFinishing()) {

            runOnUiThread(() -> {

                if (adapter == null) {

                    adapter = new ChatContactListAdapter(contacts, null, entity, this, actions);
                    setupRecyclerView();

                } else {

                    adapter.setContactList(contacts);
                }
            });
        }
    }

    /**
     * Runs on every updateView, so the toolbar and title are set again with each refresh.
     */
    private void setupActionBar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.chat_details_group_data);
        }
    }

    /**
     * Called once, when the adapter is first created; calling it again would add a second divider
     * decoration.
     */
    private void setupRecyclerView() {

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                linearLayoutManager.getOrientation()
        );
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setAdapter(adapter);
        adapter.setActive(false);
    }

    /**
     * Shows a sheet for one participant with its name as header, hidden when the name is null, and
     * a remove action that is always made visible.
     */
    private void showBottomSheetMenu(@Nullable String name, Contact contact) {

        if (isFinishing()) {

            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.layout_more_bottom_sheet);

        View menuHeader = dialog.findViewById(R.id.text_view_name);
        if (menuHeader != null) {

            if (name != null) {

                ((TextView)menuHeader).setText(name);

            } else {

                menuHeader.setVisibility(View.GONE);
            }
        }

        View remove = dialog.findViewById(R.id.text_view_remove);

        if (remove != null) {

            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(view -> {

                Executor.MAIN.execute(() -> {

                    boolean offline = NetworkUtil.isOffline();

                    if (offline) {

                        toastOffline();

                    } else {

                        // The row removal is posted to the UI thread before the server request is sent.
                        // Removal is keyed on the contact ID, so a contact without an ID keeps its
                        // row.
                        if (contact.getId() != null) {

                            runOnUiThread(() -> adapter.removeItem(contact.getId()));
                        }

                        // removeUserFromChat checks connectivity again before sending the request.
                        removeUserFromChat(contact);
                    }
                });

                // The sheet is dismissed at once; the offline check and removal run after it
                // closes.
                dialog.dismiss();
            });
        }

        dialog.show();
    }

    /**
     * Hides the last-message label, text and time and shows the "no messages" text instead;
     * hideNoMessagesInChat reverses it.
     */
    private void showNoMessagesInChat() {

        if (isFinishing()) {

            return;
        }

        lastMessageLabel.setVisibility(View.GONE);
        lastMessageTextView.setVisibility(View.GONE);
        lastMessageTimeTextView.setVisibility(View.GONE);
        noMessagesTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows delete to the owner or in a one-to-one chat, and leave only to a non-owner in a group;
     * a group owner sees delete, a group member sees leave, and a one-to-one chat shows delete.
     */
    private void updateMenu(boolean offline) {

        Console.log("updateMenu()");

        if (menu != null) {

            if (!isFinishing()) {

                runOnUiThread(() -> {

                    MenuItem deleteItem = menu.findItem(R.id.delete);

                    // Each visibility test loads the chat again through isGroupChat and
                    // meChatOwner, so both reflect the stored chat at the time the menu updates.
                    boolean deleteVisibility = meChatOwner(offline) || !isGroupChat();

                    deleteItem.setEnabled(deleteVisibility);
                    deleteItem.setVisible(deleteVisibility);

                    MenuItem leaveItem = menu.findItem(R.id.leave);

                    boolean leaveVisibility = isGroupChat() && !meChatOwner(offline);

                    leaveItem.setEnabled(leaveVisibility);
                    leaveItem.setVisible(leaveVisibility);
                });
            }

        } else {

            Console.warning("updateMenu(): menu is null");
        }
    }

    /**
     * Reads connectivity through Executor.MAIN, then on the UI thread redraws toolbar, menu, start
     * time, the three last-message fields and participants; getParticipants is evaluated on the UI
     * thread, the same thread where onChatDetailsReceived clears its cache.
     */
    final void updateView() {

        Executor.MAIN.execute(() -> {

            final boolean offline = NetworkUtil.isOffline();

            runOnUiThread(() -> {

                setupActionBar();
                updateMenu(offline);
                setChatStartedTime();
                setLastMessageFrom();
                setLastMessageText();
                setLastMessageTime();
                // The participant list is built first and then handed over, so a cached set gives
                // a fresh list copy each refresh.
                setParticipantsToDisplay(getParticipants(offline));
            });
        });
    }
}
