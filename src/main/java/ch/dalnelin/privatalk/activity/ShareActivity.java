/*
 * Receives content shared from other apps and lets the user choose a chat or contact to send it
 * to. handleSharedIntent keeps either plain text or a file resolved from the shared URI. A bottom
 * navigation bar switches between a chats list and a contacts list. The chats list arrives
 * asynchronously through the messaging callback; contacts come from the contacts repository. Both
 * paths rebuild the shared items list and install a new ShareAdapter given the file or text. The
 * previous adapter is terminated first, and a result is dropped if its tab is no longer selected.
 * onResume sends the user to login when no user is stored.
 */
package ch.dalnelin.privatalk.activity;

import annotations.FieldKeep;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.commons.util.Util;
import ch.dalnelin.privatalk.feature.share.ShareAdapter;
import ch.dalnelin.privatalk.feature.share.ShareItem;
import ch.dalnelin.privatalk.navigation.Navigator;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ShareActivity extends SekurActivity

        implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * At most one of file and text is set by handleSharedIntent; both are passed to every
     * ShareAdapter.
     */
    File file;
    String text;
    ListView shareToItems;
    ShareAdapter adapter;
    View progress;
    /**
     * Last list delivered by onChatListReceived; loadChats builds its items from it.
     */
    List<ChatEntity> chats;
    BottomNavigationView bottomNavigationView;
    List<ShareItem> items;

    /**
     * Only the chat-list callbacks do any work; every other override is empty.
     */
    private final MessagingCallback callback = new MessagingCallback() {

        @Override
        public void onChatCreated(Long serverChatId, UUID clientChatId, String title) {

        }

        @Override
        public void onCreateChatError(Throwable error) {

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
        public void onMessageMarked(MessageEntity message, boolean fromDownload) {

        }

        @Override
        public void onMessageCreated(MessageEntity result) {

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

        // Swaps the progress view for the list on the UI thread, then stores the chats and builds
        // items on the calling thread.
        @Override
        public void onChatListReceived(List<ChatEntity> chats) {

            runOnUiThread(() -> {

                progress.setVisibility(View.GONE);

                shareToItems.setVisibility(View.VISIBLE);
            });

            ShareActivity.this.chats = chats;

            loadChats();
        }

        @Override
        public void onChatListError(Throwable error) {

            // A chat list failure closes the screen, since nothing can be shown.
            Console.error(error);

            if (!isFinishing()) {

                runOnUiThread(() -> finish());
            }
        }
    };

    /**
     * Shows the share error toast through the application context, then closes the activity unless
     * it is already finishing.
     */
    private void fail() {

        Context context = getApplicationContext();

        CharSequence text = context.getText(R.string.err_share_app);

        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, text, duration);

        toast.show();

        if (!isFinishing()) {

            finish();
        }
    }

    /**
     * The list itself arrives later through callback.onChatListReceived. An IllegalStateException
     * from the request closes the screen.
     */
    private void getChatList() {

        try {

            Messaging.INSTANCE.getChatList(false);

            shareToItems.setVisibility(View.GONE);

            progress.setVisibility(View.VISIBLE);

        } catch (IllegalStateException e) {

            Console.error(e);

            if (!isFinishing()) {

                finish();
            }
        }
    }

    private void getContactList() {

        // The offline flag is read inside the executor task and passed to the repository call.
        Executor.MAIN.execute(() -> {

            boolean offline = NetworkUtil.isOffline();

            ContactsRepositorySingletonImpl.INSTANCE.getContacts(true, false, null,
                    new ApiCallback() {

                        @Override
                        public void onFailure(@NonNull Throwable throwable) {

                            Console.error(throwable);

                            if (!isFinishing()) {

                                finish();
                            }
                        }

                        @Override
                        public <RES> void onSuccess(RES data) {

                            // A List result is cast to contacts without checking elements. A
                            // Boolean result leaves the screen unchanged, and any other type is
                            // routed to onFailure.
                            if (data instanceof List) {

                                List<Contact> contacts = (List<Contact>) data;

                                items = new LinkedList<>();

                                for (Contact contact : contacts) {

                                    // Email-chat contacts are excluded from the share targets.
                                    if (contact.isEmailChatContact()) {

                                        continue;
                                    }

                                    ShareItem item = new ShareItem(contact);

                                    items.add(item);
                                }

                                try {

                                    // A sort failure is recorded and logged, and the items keep
                                    // their repository order.
                                    Collections.sort(items);

                                } catch (Exception e) {

                                    FirebaseCrashlytics.getInstance().recordException(e);

                                    Console.error(e);
                                }

                                runOnUiThread(() -> {

                                    // If the user switched tabs in the meantime, nothing is
                                    // displayed, although items has already been replaced. Read
                                    // on the UI thread, after the tap that started the load has
                                    // selected its tab.
                                    if (bottomNavigationView.getSelectedItemId() != R.id.share_item_contacts) {

                                        return;
                                    }

                                    if (adapter != null) {

                                        adapter.terminate();
                                    }

                                    // The progress runnable lets the adapter switch this screen to
                                    // its progress state.
                                    adapter = new ShareAdapter(
                                            ShareActivity.this,
                                            items,
                                            file,
                                            text,
                                            () -> showProgress());

                                    shareToItems.setAdapter(adapter);
                                });

                            } else if (data instanceof Boolean) {

                                return;

                            } else {

                                onFailure(new IllegalStateException("Invalid data received"));
                            }
                        }

                    }, offline);
        });
    }

    final void loadChats() {

        // Chats that are null or lack a valid id are logged and skipped. The list is sorted again
        // after each add, so it ends sorted unless a sort throws.
        items = new LinkedList<>();

        for (ChatEntity chat : chats) {

            if (chat != null && chat.getId() != null && chat.hasValidId()) {

                ShareItem item = new ShareItem(chat);

                items.add(item);

                try {

                    Collections.sort(items);

                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().recordException(e);

                    Console.error(e);
                }

            } else {

                Console.error("Invalid chat entity: %s", chat);
            }
        }

        runOnUiThread(() -> {

            // Same tab check as the contacts path: a chat list that arrives after a switch to
            // contacts is not displayed.
            if (bottomNavigationView.getSelectedItemId() != R.id.share_item_chats) {

                return;
            }

            if (adapter != null) {

                adapter.terminate();
            }

            adapter = new ShareAdapter(this, items, file, text, () -> showProgress());

            shareToItems.setAdapter(adapter);
        });
    }

    private void setupBottomNavigationView() {

        bottomNavigationView = findViewById(R.id.share_bottom_navigation);

        // The listener is set before the item is selected, because selecting chats fires
        // onNavigationItemSelected, which starts the first chat list load.
        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        bottomNavigationView.setSelectedItemId(R.id.share_item_chats);
    }

    @Override
    protected boolean canCheckAccess() {

        return true;
    }

    /**
     * Only ACTION_SEND with a MIME type is handled. "text/plain" reads EXTRA_TEXT; any other type
     * resolves the EXTRA_STREAM URI to a file through Util.getFile. A missing text, URI or file
     * calls fail. Other actions are only logged, leaving both file and text null.
     */
    public void handleSharedIntent(Intent intent) {

        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if ("text/plain".equals(type)) {

                String text = intent.getStringExtra(Intent.EXTRA_TEXT);

                if (text != null) {

                    this.text = text;

                } else {

                    Console.warning("Share received: no text");

                    fail();
                }

            } else {

                Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (data != null) {

                    file = Util.getFile(data);

                    if (file != null) {

                        Console.log("Share received: %s", file.getAbsolutePath());

                    } else {

                        Console.warning("Share received: no file");

                        fail();
                    }

                } else {

                    Console.warning("Share received: no uri");

                    fail();
                }
            }

        } else {

            Console.error("Share received: other");
        }
    }

    @Override
    @FieldKeep
    protected View mainView() {

        return findViewById(R.id.shareToCoordinator);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_share_to);

        // View references are set before the callback is registered, since the chat list callbacks
        // change their visibility.
        shareToItems = findViewById(R.id.shareToItems);
        progress = findViewById(R.id.shareToProgress);

        Messaging.INSTANCE.register(callback);

        // Runs before the bottom navigation is set up, so file or text is known before the first
        // adapter is built.
        handleSharedIntent(getIntent());

        Toolbar toolbar = findViewById(R.id.main_toolbar);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.title_share_to);
        }

        setupBottomNavigationView();
    }

    @Override
    protected void onDestroy() {

        Messaging.INSTANCE.unregister(callback);

        // Terminates the current adapter; it is replaced on each tab load, and only the last one
        // is still held here.
        if (adapter != null) {

            adapter.terminate();
        }

        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {

            case R.id.share_item_chats:

                getChatList();

                break;

            case R.id.share_item_contacts:

                getContactList();

                break;
        }

        // Returning true marks any tapped item as selected, which the tab checks in loadChats and
        // getContactList rely on.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBack();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();

        Executor.MAIN.execute(() -> {

            boolean offline = NetworkUtil.isOffline();

            // With no stored user, the screen closes and the login activity is started.
            if (UserRepositorySingletonImpl.INSTANCE.getUser(offline) == null) {

                finish();

                Navigator.startLoginActivity(ShareActivity.this);
            }
        });
    }

    /**
     * Passed to each ShareAdapter; it hides the list and shows the progress view.
     */
    final void showProgress() {

        progress.setVisibility(View.VISIBLE);

        shareToItems.setVisibility(View.GONE);
    }
}
