/*
 * Loads the user's contacts, keeps only the regular chat contacts as the screen's model, and asks
 * the messaging layer to create a chat for a chosen set of contact ids. The constructor starts the
 * contact fetch as a task on the MAIN executor, and a list result is filtered and handed to
 * setModel; updateView then passes the model to the view's contact list. The messaging callback is
 * registered after the view binds and unregistered before it unbinds, so chat results are handled
 * only while a view can be present. A created chat is broadcast and followed by a chat list
 * refresh, and each handled failure hides progress and shows an error that closes the screen.
 */
package ch.dalnelin.privatalk.feature.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.commons.mvp.BasePresenter;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.sip.data.SIPError;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CreateChatPresenter

        extends BasePresenter<List<Contact>, CreateChatContract.View>

        implements CreateChatContract.Presenter {

    public CreateChatPresenter(

            Context context) {

        super();

        this.context = context;

        // The offline state is read inside the task, when it runs, and passed as the last argument
        // to getContacts.
        Executor.MAIN.execute(() -> {

            boolean offlineMode = NetworkUtil.isOffline();

            // The contact result comes back only through the ApiCallback below, which fills the
            // model or reports the failure to the view.
            ContactsRepositorySingletonImpl.INSTANCE.getContacts(true, false,

                    null, new ApiCallback() {

                        @Override
                        public void onFailure(@NonNull Throwable error) {

                            Console.error(error);

                            // The view is read once because it may already be gone; with no view,
                            // the failure is only logged.
                            CreateChatContract.View current = view();

                            if (current != null) {

                                // Progress and error calls are moved onto the UI executor, since
                                // the view must be changed on the UI thread.
                                Executor.UI.execute(() -> {

                                    current.hideProgress();

                                    current.showErrorAndClose(

                                            R.string.load_contacts_failed_message);
                                });
                            }
                        }

                        @Override
                        public <RES> void onSuccess(RES response) {

                            // Example: a list of five contacts, two of which pass
                            // isRegularChatContact, becomes a model of just those two.
                            if (response instanceof List) {

                                // Unchecked cast: every element is taken to be a Contact.
                                List<Contact> contacts = (List<Contact>) response;

                                List<Contact> chatContacts = new LinkedList<>();

                                for (Contact contact : contacts) {

                                    if (contact.isRegularChatContact()) {

                                        chatContacts.add(contact);
                                    }
                                }

                                setModel(chatContacts);

                            } else if (response instanceof Boolean) {

                                // A boolean response carries no contacts and is ignored.

                            } else {

                                // Any other result, null included, is routed through onFailure, so
                                // the view shows the contacts load error and closes.
                                onFailure(new IllegalStateException("Null data received"));
                            }
                        }
                    }, offlineMode);
        });
    }

    /**
     * Only chat creation and chat list results are acted on; the other callbacks are left empty.
     */
    private final MessagingCallback callback = new MessagingCallback() {

        @Override
        public void onChatListReceived(List<ChatEntity> chat) {

            Console.log("Chat list received");
        }

        @Override
        public void onChatCreated(Long chatId, UUID pendingId, String pendingContacts) {

            Console.log("Chat created: %s :: %s", chatId, pendingId);

            // The new chat id, the pending id and the pending contacts are broadcast app-wide so
            // other screens can react; pendingId must be non-null, because toString is called on
            // it.
            Context context = ContextProviderImpl.INSTANCE.getContext();
            Intent intent = new Intent(Const.BROADCAST_CHAT);
            intent.putExtra(Const.BROADCAST_PAYLOAD, chatId);
            intent.putExtra(Const.BROADCAST_PENDING_ID, pendingId.toString());
            intent.putExtra(Const.BROADCAST_PENDING_CONTACTS, pendingContacts);
            context.sendBroadcast(intent);

            // The chat list is refreshed after creation; an IllegalStateException from that call
            // is reported to the view like a failed creation.
            try {

                Messaging.INSTANCE.getChatList(false);

            } catch (IllegalStateException t) {

                // Posted to the main looper so the view is only touched on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {

                    Console.error(t);

                    CreateChatContract.View current = view();

                    if (current != null) {

                        current.hideProgress();
                        current.showErrorAndClose(R.string.create_chat_failed);
                    }
                });
            }
        }

        @Override
        public void onCreateChatError(Throwable error) {

            new Handler(Looper.getMainLooper()).post(() -> {

                Console.error(error);

                CreateChatContract.View current = view();

                if (current != null) {

                    current.hideProgress();
                    current.showErrorAndClose(R.string.create_chat_failed);
                }
            });
        }

        @Override
        public void onChatListError(Throwable error) {

            // A failed chat list refresh, including the one started after a creation, closes the
            // screen with the same creation-failed message.
            new Handler(Looper.getMainLooper()).post(() -> {

                CreateChatContract.View current = view();

                if (current != null) {

                    current.hideProgress();
                    current.showErrorAndClose(R.string.create_chat_failed);
                }
            });
        }

        @Override
        public void onChatDetailsReceived(ChatEntity chat) {


        }

        @Override
        public void onChatDetailsError(Throwable throwable) {


        }

        @Override
        public void onMessageCreated(MessageEntity message) {


        }

        @Override
        public void onMessageFailed(MessageEntity message) {


        }

        @Override
        public void onMessageSent(MessageEntity message) {


        }

        @Override
        public void onDownloadCompleted(long messageId) {


        }

        @Override
        public void onDownloadFailed(long messageId) {


        }

        @Override
        public void onUploadStarted(MessageEntity messageEntity) {


        }

        @Override
        public void onUploadSent(MessageEntity messageEntity) {


        }

        @Override
        public void onUploadFailed(MessageEntity messageEntity, long error) {


        }

        @Override
        public void onUploadProgress(MessageEntity messageEntity, long progress) {


        }

        @Override
        public void onDownloadStarted(long messageId) {


        }

        @Override
        public void onDownloadProgress(MessageEntity messageEntity, long progress) {


        }

        @Override
        public void onMessageDeleted(boolean allowMultipleChoice) {


        }

        @Override
        public void onMessageDeletionFailed(Exception e) {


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

    @Override
    public void onSIPError(SIPError sipError) {

        Console.error(sipError.toString());
    }

    @Override
    protected void postViewBind() {

        // The callback is registered once a view is bound, so its error handlers have a view to
        // report to.
        Messaging.INSTANCE.register(callback);
    }

    @Override
    protected void preViewUnbind() {

        // The callback is unregistered before the view goes, so later results no longer reach this
        // presenter.
        Messaging.INSTANCE.unregister(callback);
    }

    @Override
    protected void updateView() {

        CreateChatContract.View current = view();

        if (current != null) {

            // The model can be shown only after the contact fetch has set it.
            current.displayContactList(model);
        }
    }

    @Override
    public void createChat(Set<Long> contactIds) {

        // Progress is shown before the ids are checked, so the error branch below must hide it
        // again.
        CreateChatContract.View current = view();

        if (current != null) {

            current.showProgress(R.string.progress_message_creating_chat);
        }

        // With null or empty ids, nothing is sent; the error is logged and shown.
        if (contactIds != null && !contactIds.isEmpty()) {

            // The view stays in progress here; the registered callback deals with the result.
            Messaging.INSTANCE.createChat(contactIds);

        } else {

            Console.error("No contact ids");

            if (current != null) {

                current.hideProgress();
                current.showErrorAndClose(R.string.create_chat_failed);
            }
        }
    }
}
