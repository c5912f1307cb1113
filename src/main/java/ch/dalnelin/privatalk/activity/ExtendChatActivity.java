/*
 * Lets the user add contacts to an existing chat, reusing the contact picker of the parent
 * create-chat screen. On creation it reads the chat id from the intent and loads that chat from
 * local data. It maps the chat's account ids to contacts and, after a one-second delay, preselects
 * them in the adapter, keeping their count as a baseline. The menu action is shown only once more
 * contacts than that baseline are selected. Tapping it removes the existing members from the
 * selection and asks the SIP manager to extend the chat with the rest. The result callback
 * refreshes the chat list or shows an error, and closes the screen either way.
 */
package ch.dalnelin.privatalk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.feature.chat.ExtendChatCallback;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.sip.core.implementation.SIPManagerProvider;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ExtendChatActivity extends CreateChatActivity {

    /**
     * Runs on the UI thread whether or not the extension succeeded. On success it reloads the chat
     * list and broadcasts a refresh with cause "extendChat" and the chat-extended action. On
     * failure it shows a toast. The screen is closed in both cases.
     */
    private final ExtendChatCallback extendChatCallback = success -> runOnUiThread(() -> {

        BaseApplication context = ContextProviderImpl.INSTANCE.getContext();
        if (success) {

            Messaging.INSTANCE.getChatList(false);
            Intent broadcast = new Intent();
            broadcast.setAction(Const.BROADCAST_REFRESH_CHATS);
            broadcast.putExtra(Const.BROADCAST_REFRESH_CHATS_CAUSE, "extendChat");
            broadcast.putExtra(Const.EXTRA_ACTION, Const.ACTION_CHAT_EXTENDED);
            sendBroadcast(broadcast);

        } else {

            Toast.makeText(context, R.string.failed_to_extend_chat, Toast.LENGTH_SHORT).show();
        }

        if (!isFinishing()) {

            finish();
        }
    });

    /**
     * Read from the intent extra in onCreate; stays -1 when the extra is missing.
     */
    private long chatId;
    /**
     * Count returned by the adapter for the preselected existing members. It stays 0 until the
     * delayed preselection runs, and keeps its old value if that call throws.
     */
    private int initialSelectedContactsCount;

    /**
     * Registered in onCreate and unregistered in onDestroy; every override is empty, so messaging
     * events are received but ignored here.
     */
    private final MessagingCallback callback = new MessagingCallback() {

        @Override
        public void onMessageMarked(MessageEntity message, boolean fromDownload) {

        }

        @Override
        public void onMessageFailed(MessageEntity message) {

        }

        @Override
        public void onMessageDeletionFailed(Exception e) {

        }

        @Override
        public void onMessageSent(MessageEntity message) {

        }

        @Override
        public void onMessageDeleted(boolean deleted) {

        }

        @Override
        public void onUploadStarted(MessageEntity message) {

        }

        @Override
        public void onUploadProgress(MessageEntity message, long totalSize) {

        }

        @Override
        public void onUploadFailed(MessageEntity message, long size) {

        }

        @Override
        public void onUploadSent(MessageEntity message) {

        }

        @Override
        public void onDownloadProgress(MessageEntity message, long totalSize) {

        }

        @Override
        public void onDownloadStarted(long size) {

        }

        @Override
        public void onDownloadFailed(long size) {

        }

        @Override
        public void onDownloadCompleted(long size) {

        }

        @Override
        public void onRegionsListReceived(List<Region> regions) {

        }

        @Override
        public void onRegionsListError(Throwable error) {

        }

        @Override
        public void onChatDetailsReceived(ChatEntity result) {

        }

        @Override
        public void onChatDetailsError(Throwable error) {

        }

        @Override
        public void onChatListReceived(List<ChatEntity> chats) {

        }

        @Override
        public void onChatListError(Throwable error) {

        }

        @Override
        public void onCreateChatError(Throwable error) {

        }

        @Override
        public void onMessageCreated(MessageEntity result) {

        }

        @Override
        public void onChatCreated(Long serverChatId, UUID clientChatId, String title) {

        }
    };

    /**
     * Never returns null. The list is empty when the chat is null, has no valid id, or has no
     * parsed account ids. Zero or null account ids and ids with no matching contact are logged and
     * skipped. Example: account ids [5, 0, 9] where 9 has no contact give a list holding only the
     * contact for 5, with two errors logged.
     */
    @NonNull
    private List<Contact> getChatContacts(ChatEntity chat, boolean offline) {

        List<Contact> contacts = new LinkedList<>();

        if (chat != null && chat.getId() != null && chat.hasValidId()) {

            List<Long> accountsIds = chat.getAccountsIdsParsed();

            if (accountsIds != null && !accountsIds.isEmpty()) {

                for (Long accountId : accountsIds) {

                    if (accountId != null && accountId != 0) {

                        Contact contact = ContactsRepositorySingletonImpl
                                .INSTANCE.getContactByAccountId(accountId, offline);

                        if (contact != null) {

                            contacts.add(contact);

                        } else {

                            Console.error("Could not find contact for the account id: %d", accountId);
                        }

                    } else {

                        Console.error("Invalid account ID detected");
                    }
                }
            }
        }

        return contacts;
    }

    /**
     * Only positive ids show progress and request the details from Messaging. A zero or negative
     * id is logged and closes the screen.
     */
    private void getChatDetails(long chatId) {

        if (chatId > 0) {

            showProgress();

            Messaging.INSTANCE.getChatDetails(chatId);

        } else {

            Console.error("Invalid chat id");

            if (!isFinishing()) {

                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Blocks selection changes while the existing members load; the delayed task below turns
        // selection back on.
        adapter.setDisableSelected(true);

        Messaging.INSTANCE.register(callback);

        Intent intent = getIntent();

        if (intent != null) {

            chatId = intent.getLongExtra(Const.CHAT_ID, -1L);
        }

        Executor.MAIN.execute(() -> {

            ChatEntity chat;

            try {

                // Any Throwable is caught, so a failed lookup leaves the chat null. A null chat
                // yields an empty contact list, so nothing is preselected.
                chat = SekurDataManager
                        .Companion
                        .obtain()
                        .obtain()
                        .getChats()
                        .getById(chatId);

            } catch (Throwable t) {

                chat = null;

                Console.error("Failed to get chat entity for ID: " + chatId, t);
            }

            Set<Long> alreadySelectedIds = new HashSet<>();

            List<Contact> chatContacts = getChatContacts(chat, NetworkUtil.isOffline());

            for (Contact contact : chatContacts) {

                // Collects contact ids, not account ids, because the adapter selects by contact
                // id.
                alreadySelectedIds.add(contact.getId());
            }

            Handler h = new Handler(Looper.getMainLooper());

            // Runs on the main looper 1000 ms later, so the adapter is touched only on the UI
            // thread.
            h.postDelayed(() -> {

                adapter.setDisableSelected(false);

                try {

                    // The returned count becomes the baseline that setCreateChatMenuItem compares
                    // against. An IllegalArgumentException is only logged, and selection stays
                    // enabled.
                    initialSelectedContactsCount = adapter.setSelectedContacts(alreadySelectedIds);

                } catch (IllegalArgumentException e) {

                    Console.warning(e);
                }

            }, 1000);
        });
    }

    @Override
    protected void onDestroy() {

        // Unregisters before super.onDestroy so the messaging singleton stops holding this
        // activity's callback.
        Messaging.INSTANCE.unregister(callback);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBack();

            return true;

        } else if (item.getItemId() == R.id.action_multi_chat) {

            // Copies the adapter's ids, so the removals below change only this set.
            Set<Long> selectedIds = new HashSet<>(adapter.getSelectedIds());

            // Captured before existing members are removed, only for the diagnostic message.
            int initialCount = selectedIds.size();

            Executor.MAIN.execute(() -> {

                ChatEntity chat;

                try {

                    chat = SekurDataManager
                            .Companion
                            .obtain()
                            .obtain()
                            .getChats()
                            .getById(chatId);

                } catch (Exception e) {

                    chat = null;

                    Console.error("Failed to get chat entity for ID: " + chatId, e);
                }

                // Removes members who are already in the chat, so only new members are sent.
                // Example: selected {1, 2, 3} and members {1, 2} leave {3}. If the chat lookup
                // failed, nothing is removed and every selected id is sent.
                if (chat != null) {

                    List<Contact> chatContacts = getChatContacts(chat, NetworkUtil.isOffline());

                    for (Contact contact : chatContacts) {

                        selectedIds.remove(contact.getId());
                    }
                }

                int afterSelectedCount = selectedIds.size();

                // With nothing new to add, the SIP manager is not called. The count pair is
                // recorded to Crashlytics, and a toast and finish follow on the UI thread.
                // Example: selected {1, 2} and members {1, 2} give initialCount=2,
                // afterSelectedCount=0.
                if (selectedIds.isEmpty()) {

                    String msg = "Other parties collection is empty, " +
                            "initialCount=" + initialCount +
                            ", afterSelectedCount=" + afterSelectedCount;

                    IllegalArgumentException e = new IllegalArgumentException(msg);

                    FirebaseCrashlytics.getInstance().recordException(e);

                    runOnUiThread(() -> {

                        Toast.makeText(
                                this, R.string.failed_to_extend_chat, Toast.LENGTH_SHORT)
                                .show();

                        if (!isFinishing()) {

                            finish();
                        }
                    });

                } else {

                    // The outcome comes back through extendChatCallback, which closes the screen.
                    SIPManagerProvider
                            .INSTANCE
                            .getSIPManager()
                            .extendChat(chatId, selectedIds, extendChatCallback);
                }
            });

            // Returns immediately while the lookup and extension continue asynchronously.
            return true;

        } else {

            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void setCreateChatMenuItem() {

        boolean enabled;

        if (adapter.getSelectedCount() > initialSelectedContactsCount) {

            enabled = true;

        } else {

            enabled = false;
        }

        MenuItem item = menu.findItem(R.id.action_multi_chat);

        item.setVisible(enabled);

        item.setEnabled(enabled);
    }
}
