/*
 * Receives incoming SIP chat messages, decides what kind each one is by testing it against a chain
 * of SIPUtil header checks, and passes it to exactly one private handler on Executor.MAIN. Each
 * handler wraps the raw ChatMessage in a notification object and drops copies that came from this
 * device, this account or this SIP identity where it checks for that. It then updates local
 * storage through the singleton managers and repositories and tells the rest of the app through
 * broadcasts limited to the app's own package, or posts a system notification when the app is not
 * in front. The handler keeps no fields of its own; all shared state lives in singletons such as
 * the context provider, the user repository, the SIP manager and the data managers.
 */
package ch.dalnelin.privatalk.sip.handler;

import annotations.FieldKeep;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.SekurApplication;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.CONTACT_STATUS;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager;
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.storage.SekurData;
import ch.dalnelin.privatalk.commons.data.storage.SekurDataDTO;
import ch.dalnelin.privatalk.commons.data.storage.data.DataCollection;
import ch.dalnelin.privatalk.commons.data.storage.entities.Contacts;
import ch.dalnelin.privatalk.commons.data.storage.entities.Messages;
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.sip.core.implementation.SIPManagerProvider;
import ch.dalnelin.privatalk.commons.sip.core.sip.SIPManager;
import ch.dalnelin.privatalk.commons.sip.data.ComposingNotification;
import ch.dalnelin.privatalk.commons.sip.data.ContactActionNotification;
import ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification;
import ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification;
import ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification;
import ch.dalnelin.privatalk.commons.sip.data.FileShareNotification;
import ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification;
import ch.dalnelin.privatalk.commons.sip.data.MessageLifetimeChangeNotification;
import ch.dalnelin.privatalk.commons.sip.data.MessageNotification;
import ch.dalnelin.privatalk.commons.sip.data.MessageReadNotification;
import ch.dalnelin.privatalk.commons.sip.data.PresenceNotification;
import ch.dalnelin.privatalk.commons.sip.data.RemovedFromChatNotification;
import ch.dalnelin.privatalk.commons.sip.handler.MessageHandler;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.commons.util.SIPUtil;
import ch.dalnelin.privatalk.commons.util.Util;
import ch.dalnelin.privatalk.util.NotificationUtil;
import ch.dalnelin.privatalk.util.RingtoneUtil;

import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import kotlin.Pair;

import org.linphone.core.ChatMessage;
import org.parceler.Parcels;

/**
 * Stateless implementation: every handler reads what it needs from singletons at call time, so
 * separate instances act on the same data.
 */
public class MessageHandlerImpl implements MessageHandler {

    /**
     * Broadcast after a text message or file share has been stored into a chat that already exists
     * locally; it carries no payload and is limited to this package.
     */
    public static final String ACTION_MESSAGE_RECEIVED = "MessageHandlerImpl.ACTION_MESSAGE_RECEIVED";

    /**
     * Nothing to initialise; the log line only records when an instance is made.
     */
    public MessageHandlerImpl() {

        Console.log("SIPMSG :: Handler created");
    }

    /**
     * Logs the hash codes of this handler and of the SIP core so different instances can be told
     * apart in logs, then hands the whole dispatch to Executor.MAIN. The try only covers handing
     * the task over: a rejected task is logged and the message is dropped, while exceptions thrown
     * inside the lambda are not caught here.
     */
    @Override
    public void handleMessage(ChatMessage message) {

        Console.log("SIPMSG :: MESSAGE RECEIVED :: handler instance: %s, core instance: %s",
                hashCode(), getSipManager().getCore().hashCode());

        try {

            // The first test that matches wins, so the order of this chain decides the handler
            // whenever a message passes more than one test; moving a branch can send such a
            // message somewhere else.
            Executor.MAIN.execute(() -> {

                Console.log("SIPMSG :: Message: PROCESSING");

                // Decode and handle message
                if (SIPUtil.isChatReduceNotification(message)) {

                    onChatReduceNotification(message);

                } else if (SIPUtil.isFileShareNotification(message)) {

                    onFileShareNotification(message);

                } else if (SIPUtil.isMessageNotification(message)) {

                    onMessageNotification(message);

                } else if (SIPUtil.isComposingNotification(message)) {

                    onComposingNotification(message);

                } else if (SIPUtil.isMessageReadNotification(message)) {

                    onMessageReadNotification(message);

                } else if (SIPUtil.isMessageDeleteNotification(message)) {

                    onMessageDeleteNotification(message);

                } else if (SIPUtil.isContactPresenceNotification(message)) {

                    onPresenceNotification(message);

                } else if (SIPUtil.isContactActionNotification(message)) {

                    // An accept response is treated as a kind of contact action and goes to
                    // onContactResponse with accepted=true; a decline reaches onContactResponse
                    // only through its own branch further down, when the action test has not
                    // matched.
                    if (SIPUtil.isContactAcceptResponseNotification(message)) {

                        Console.log("SIPMSG :: Contact message: ACCEPT");

                        onContactResponse(message, true);

                    } else {

                        Console.log("SIPMSG :: Contact message: MISC");

                        onContactActionNotification(message);
                    }

                } else if (SIPUtil.isDeleteChatsNotification(message)) {

                    onDeleteChatsNotification(message);

                } else if (SIPUtil.isMessageLifeTimeChangeNotification(message)) {

                    onMessageLifetimeChangeNotification(message);

                } else if (SIPUtil.isChatExtendedNotification(message)) {

                    onMessageChatExtended();

                } else if (SIPUtil.isContactRequestNotification(message)) {

                    onContactRequested(message);

                } else if (SIPUtil.isContactDeclineResponseNotification(message)) {

                    onContactResponse(message, false);

                    Console.log("SIPMSG :: Contact message: DECLINE");

                } else if (SIPUtil.isLogoutNotification(message)) {

                    onLogout(message);

                    Console.log("SIPMSG :: Logout received");

                } else if (SIPUtil.isChatRenameNotification(message)) {

                    onChatRenameNotification();

                } else {

                    // Unknown types are only logged, with every known header dumped, and cause no
                    // state change or broadcast.
                    Console.warning("SIPMSG :: Unknown message type received from %s.",
                            message.getFromAddress().getUsername());

                    listHeaderValues(message);
                }

            });

        } catch (RejectedExecutionException e) {

            Console.error(e);
        }
    }

    /**
     * Sends Const.ACTION_LOGOUT only to this package; the actual logout is done by whichever
     * receiver handles that action.
     */
    private void doLogout() {

        Context applicationContext = ContextProviderImpl.INSTANCE.getContext();
        Intent intent = new Intent(Const.ACTION_LOGOUT);
        intent.setPackage(applicationContext.getPackageName());
        applicationContext.sendBroadcast(intent);
    }

    /**
     * Package-private so sendBroadcast and the handlers share one way of getting the application
     * context.
     */
    final Context getContext() {

        return ContextProviderImpl.INSTANCE.getContext();
    }

    /**
     * Looked up on each call rather than cached, so the current SIP manager, and through it our
     * current SIP id, is always used.
     */
    private SIPManager getSipManager() {

        return SIPManagerProvider.INSTANCE.getSIPManager();
    }

    /**
     * Diagnostic dump for unrecognised messages; %20s right-aligns each header name in a
     * 20-character column, and every name in Const.ALL_HEADERS is printed even when the message
     * lacks that header.
     */
    private void listHeaderValues(ChatMessage message) {

        Console.info("SIPMSG :: Listing headers of unknown type SIP message from %s with text %s",
                message.getFromAddress().getUsername(), message.getText());

        for (String header : Const.ALL_HEADERS) {

            Console.debug("SIPMSG :: %20s: %s", header, message.getCustomHeader(header));
        }
    }

    /**
     * Asks the data manager to load the messages of a chat that is not yet known locally, then
     * runs the given follow-up once the callback answers, whether it reports true, false or a
     * failure. Callers pass a refresh of the chat's message list, so the list is refreshed even
     * when loading failed.
     */
    private void obtainMessagesForChat(SekurDataManager sekurDataManager,
                                       long chatId, Runnable runnable) {

        sekurDataManager.putNewMessages(chatId, false, new OnObtain<Boolean>() {

            @Override
            public void onCompleted(Boolean obj) {

                if (obj) {

                    Console.log("New chat recognized with success");

                } else {

                    Console.error("Failed to recognize new chat");
                }

                runnable.run();
            }

            @Override
            public void onFailure(@FieldKeep Throwable th) {

                Console.error(th);

                runnable.run();
            }
        });
    }

    /**
     * Has three outcomes: ignore the notice when our own device sent it, send
     * BROADCAST_CHAT_REMOVE when our SIP user is the one removed, or otherwise ask listeners to
     * reload the chat list.
     */
    private void onChatReduceNotification(ChatMessage message) {

        Console.log("SIPMSG :: Received message: chat reduced notification");

        RemovedFromChatNotification removedFromChatNotification =
                new RemovedFromChatNotification(message);

        // Skip notification from this device
        String severDeviceId = removedFromChatNotification.getDeviceId();
        // The device id in the notice is compared with this device's id, so a change made here is
        // not processed a second time.
        String deviceId = Util.getDeviceId(getContext());

        if (deviceId.equals(severDeviceId)) {

            return;
        }

        // Check if our SIP username is removed from the Chat
        User user = UserRepositorySingletonImpl.INSTANCE.getUser(false);

        // With no logged-in user the removed-user check is skipped and only the chat list refresh
        // is sent.
        if (user != null) {

            String sipRemovedUser = removedFromChatNotification.getSipRemovedUser();
            String userSIPUserName = user.getSipUsername();

            // When we are the removed user only the remove broadcast is sent, and the return skips
            // the refresh below.
            if (sipRemovedUser.equals(userSIPUserName)) {

                sendBroadcast(Const.BROADCAST_CHAT_REMOVE, Parcels.wrap(removedFromChatNotification));

                return;
            }
        }

        // Inform about change in chats
        Context applicationContext = ContextProviderImpl.INSTANCE.getContext();

        // This refresh intent carries a cause string instead of a payload under
        // Const.BROADCAST_PAYLOAD, so it is built here rather than through sendBroadcast.
        Intent intent = new Intent();
        intent.setAction(Const.BROADCAST_REFRESH_CHATS);
        intent.putExtra(Const.BROADCAST_REFRESH_CHATS_CAUSE, "chat.reduced");
        intent.setPackage(applicationContext.getPackageName());

        applicationContext.sendBroadcast(intent);
    }

    /**
     * Sent for every rename notice, with no check of the sending device, so the chat list also
     * reloads after a rename made on this device.
     */
    private void onChatRenameNotification() {

        Console.log("SIPMSG ::  Chat renamed notification");

        // Inform about change in chats
        Context applicationContext = ContextProviderImpl.INSTANCE.getContext();

        Intent intent = new Intent();
        intent.setAction(Const.BROADCAST_REFRESH_CHATS);
        intent.putExtra(Const.BROADCAST_REFRESH_CHATS_CAUSE, "chat.rename");
        intent.setPackage(applicationContext.getPackageName());

        applicationContext.sendBroadcast(intent);
    }

    /**
     * Passes on typing state only when the notice names a chat and comes from another SIP user;
     * our own typing seen from another device is dropped.
     */
    private void onComposingNotification(ChatMessage notification) {

        ComposingNotification composingNotification = new ComposingNotification(notification);

        Long chatId = composingNotification.getChatId();

        if (chatId != null) {

            String sipId = composingNotification.getSip();
            String ourSipId = getSipManager().getSipId();

            if (!sipId.equals(ourSipId)) {

                Console.log("SIPMSG :: Received composing notification from user %s in chat %d and he is %s message.",
                        sipId, chatId, composingNotification.isActive() ? "composing" : "not composing");

                sendBroadcast(Const.BROADCAST_COMPOSING, Parcels.wrap(composingNotification));
            }
        }
    }

    /**
     * Forwarded as it is, with no device or sender filter; receivers of BROADCAST_CONTACT have to
     * do any filtering.
     */
    private void onContactActionNotification(ChatMessage message) {

        ContactActionNotification contactActionNotification = new ContactActionNotification(message);

        Console.debug("SIPMSG :: Received %s contact action notification for contact %d from account %s on device %s",
                contactActionNotification.getAction(), contactActionNotification.getContactId(),
                contactActionNotification.getInitiator(), contactActionNotification.getDeviceId());

        sendBroadcast(Const.BROADCAST_CONTACT, Parcels.wrap(contactActionNotification));
    }

    /**
     * Turns the screen on first, then loads the contact list to find a display name for the
     * requester, and only then notifies. Running the lookup on Executor.MAIN means the
     * notification appears after the contacts call answers.
     */
    private void onContactRequested(ChatMessage message) {

        // Wake up the screen
        wakeUpScreen();

        ContactRequestNotification notification = new ContactRequestNotification(message);

        Console.debug("SIPMSG :: Received contact request notification from account %s on device %s",
                notification.getContactId(), notification.getDeviceId());

        Executor.MAIN.execute(() -> {

            // Network state is read when the task runs, not when the message arrived, and is
            // passed as the last argument of getContacts.
            boolean offline = NetworkUtil.isOffline();

            ContactsRepositorySingletonImpl contactsRepository = ContactsRepositorySingletonImpl.INSTANCE;

            contactsRepository.getContacts(false, true, null, new ApiCallback() {

                // Shared by onSuccess and onFailure so both paths notify in the same way. Inside a
                // chat screen in the foreground it plays a ringtone and broadcasts the request
                // with the name; otherwise it posts a system notification. The name may be null.
                private final ContactRequestAction action = contactName -> {

                    if (NotificationUtil.isAppOnForeground(getContext()) &&
                            !SekurApplication.shouldShowNotification()) {

                        RingtoneUtil.play();

                        notification.setContactName(contactName);
                        sendBroadcast(Const.BROADCAST_CONTACT_REQUEST, Parcels.wrap(notification));

                    } else  {

                        NotificationUtil.postContactRequestNotification(getContext(), notification.getContactId(), contactName);
                    }
                };

                // A failed lookup still notifies, only without a name, so the request is not lost.
                @Override
                public void onFailure(@NonNull Throwable t) {

                    Console.error(t);

                    action.action(null);
                }

                @Override
                public <RES> void onSuccess(RES res) {

                    if (res instanceof List) {

                        // Unchecked cast: the list is taken to hold Contact elements, and an
                        // element of another type would throw ClassCastException in the loop.
                        List<Contact> contacts = (List<Contact>) res;

                        String contactName = null;

                        for (Contact contact : contacts) {

                            if (contact.getId() != null && contact.getId().equals(notification.getContactId())) {

                                // First and last name are joined and trimmed. For example, first
                                // "Ann" and last null gives "Ann " and then "Ann"; when both are
                                // null the result " " trims to "", and the username is used
                                // instead. If no contact id matches, the name stays null.
                                contactName = (Objects.toString(contact.getFirstName(), "") + " " + Objects.toString(contact.getLastName(), "")).trim();

                                if (TextUtils.isEmpty(contactName)) {

                                    contactName = contact.getUsername();
                                }

                                break;
                            }
                        }

                        action.action(contactName);

                    } else if (res instanceof Boolean) {

                        // Nothing to do for a boolean result

                    } else {

                        // Any other result, null included, goes through onFailure, so a
                        // notification without a name is still shown.
                        onFailure(new IllegalStateException("Null data received"));
                    }
                }
            }, offline);
        });
    }

    /**
     * Checks the locally stored contact first: a response is dropped only when the contact exists
     * with a non-null status other than pending. A missing manager, missing contact, null status
     * or an exception all let processing go on. The name lookup and notification then follow the
     * same pattern as onContactRequested, but without waking the screen.
     */
    private void onContactResponse(ChatMessage message, boolean accepted) {

        ContactResponseNotification notification = new ContactResponseNotification(message, accepted);

        Console.debug("SIPMSG :: On contact response (accepted: %b) from account %s on device %s",
                accepted, notification.getContactId(), notification.getDeviceId());

        try {

            boolean toBeContinue = true;

            Contacts contactsManager = ContactsManager.Companion.obtain().obtain();

            if (contactsManager != null) {

                Contact contact = contactsManager.getById(notification.getContactId());

                if (contact != null) {

                    String contactStatus = contact.getStatus();

                    if (contactStatus != null) {

                        // The stored status is lowercased before the comparison, so a difference
                        // in letter case in storage does not matter as long as the Pending status
                        // string is itself lowercase.
                        if (CONTACT_STATUS.Pending.getStatus().equals(contactStatus.toLowerCase())) {

                            Console.log("SIPMSG :: Contact is accepted: %s", contact.getUsername());

                        } else {

                            Console.warning("SIPMSG :: Contact is ignored: %s, %s",
                                    contact.getUsername(), contact.getStatus());

                            toBeContinue = false;
                        }

                    } else {

                        Console.error("SIPMSG :: ontact is with null status");
                    }

                } else {

                    Console.error("SIPMSG :: Contact is null");
                }

            } else {

                Console.error("SIPMSG :: Contacts is null");
            }

            // This return is inside the try, so only an explicit non-pending status stops the
            // response; an exception thrown during the lookup falls through to the catch and
            // processing continues.
            if (!toBeContinue) {

                return;
            }

        } catch (Exception e) {

            Console.warning(e);
        }

        // Same name lookup as for requests, but it broadcasts BROADCAST_CONTACT_RESPONSE, and the
        // system notification also receives the accepted flag.
        Executor.MAIN.execute(() -> {

            boolean offline = NetworkUtil.isOffline();

            ContactsRepositorySingletonImpl contactsRepository = ContactsRepositorySingletonImpl.INSTANCE;

            contactsRepository.getContacts(false, true, null, new ApiCallback() {

                private final ContactRequestAction action = contactName -> {

                    if (NotificationUtil.isAppOnForeground(getContext()) &&
                            !SekurApplication.shouldShowNotification()) {

                        RingtoneUtil.play();

                        // The name, which may be null, is set on the notification object before it
                        // is wrapped, so the broadcast payload carries it.
                        notification.setContactName(contactName);

                        sendBroadcast(Const.BROADCAST_CONTACT_RESPONSE, Parcels.wrap(notification));

                    } else  {

                        NotificationUtil.postContactResponseNotification(getContext(), notification.getContactId(), contactName, accepted);
                    }
                };

                @Override
                public void onFailure(@NonNull Throwable t) {

                    Console.error(t);

                    action.action(null);
                }

                @Override
                public <RES> void onSuccess(RES res) {

                    // As with requests: a list gives a name lookup, a Boolean result gives no
                    // notification, and any other result is treated as a failure.
                    if (res instanceof List) {

                        List<Contact> contacts = (List<Contact>) res;

                        String contactName = null;

                        for (Contact contact : contacts) {

                            if (contact.getId() != null && contact.getId().equals(notification.getContactId())) {

                                contactName = (Objects.toString(contact.getFirstName(), "") + " " + Objects.toString(contact.getLastName(), "")).trim();

                                if (TextUtils.isEmpty(contactName)) {

                                    contactName = contact.getUsername();
                                }

                                break;
                            }
                        }

                        action.action(contactName);

                    } else if (res instanceof Boolean) {

                        // Nothing to do for a boolean result

                    } else {

                        onFailure(new IllegalStateException("Null data received"));
                    }
                }
            }, offline);
        });
    }

    /**
     * Acts only on notices from another device. It broadcasts first, then closes the open
     * notification of each deleted chat, then deletes the chats from local storage; a storage
     * failure is logged and does not undo the broadcast already sent.
     */
    private void onDeleteChatsNotification(ChatMessage message) {

        DeleteChatsNotification deleteChatsNotification = new DeleteChatsNotification(message);

        String severDeviceId = deleteChatsNotification.getDeviceId();
        String deviceId = Util.getDeviceId(getContext());

        if (!deviceId.equals(severDeviceId)) {

            Console.debug("SIPMSG :: Received chats deleted notification from device %s and chats %s",
                    deleteChatsNotification.getDeviceId(), message.getCustomHeader("X-PT-DelChats"));

            sendBroadcast(Const.BROADCAST_DELETE_CHATS, Parcels.wrap(deleteChatsNotification));

            Console.warning("SIPMSG :: onDeleteChatsNotification: chat is deleted: %s",
                    deleteChatsNotification.getChatIds());

            List<Long> chatIds = deleteChatsNotification.getChatIds();

            // Close the notification for the specific chat if it is opened
            for (Long id : chatIds) {

                // Null ids in the list are skipped, because a notification can only be cancelled
                // by a real chat id.
                if (id != null) {

                    NotificationUtil.cancelNotification(getContext(), id);
                }
            }

            try {

                SekurDataManager sekurDataManager = SekurDataManager.Companion.obtain();

                // With no loaded data set there is nothing to delete locally, and the broadcast
                // sent above stands on its own.
                SekurDataDTO sekurDataDTO = sekurDataManager.getData();

                if (sekurDataDTO != null) {

                    sekurDataDTO.getChats().delete(deleteChatsNotification.getChatIds(), "onDeleteChatsNotification",
                            true);
                }

            } catch (Throwable th) {

                Console.error(th);
            }
        }
    }

    /**
     * Works in two phases. Storage: convert the notice to a message and share pair, skip our own
     * uploads, load unknown chats or store the share in known ones. Broadcast: forward the notice
     * unless it is meant for another SIP user or was sent by us. A return inside the try ends the
     * whole method, so the broadcast phase is skipped as well, but an exception caught here lets
     * the broadcast phase run.
     */
    private void onFileShareNotification(ChatMessage message) {

        FileShareNotification notification = new FileShareNotification(message);

        try {

            User me = UserRepositorySingletonImpl.INSTANCE.getUser(false);

            SekurDataManager manager = SekurDataManager.Companion.obtain();

            Pair<MessageEntity, FileShareEntity> mfPair =

                    MessageNotificationConverter.INSTANCE.convert(notification);

            if (mfPair != null) {

                MessageEntity m = mfPair.getFirst();
                FileShareEntity f = mfPair.getSecond();

                if (me != null && me.getAccountID() != null) {

                    // The sender account id is compared as text with ours; for example 42L becomes
                    // "42". When they match, the share is our own upload echoed back and is not
                    // stored again.
                    if (m.accountId != null && m.accountId.toString().equals(me.getAccountID())) {

                        Console.warning("SIPMSG :: onFileShareNotification() :: SKIPPED :: " + message.getText());

                        return;
                    }

                } else {

                    // With no logged-in user, or a user without an account id, nothing is stored
                    // and nothing is broadcast.
                    return;
                }

                long chatId = m.chatId;

                Messages cm = MessagesManager.Companion.obtain(chatId).obtain();

                if (cm == null) {

                    return;
                }

                SekurData sekurData = manager.obtain();

                if (sekurData != null) {

                    ChatEntity e = sekurData.getChats().getById(chatId);

                    // For a chat not yet known locally, the chat's messages are loaded and the
                    // list refreshed instead of storing the share directly; the share is expected
                    // to arrive with that load.
                    if (e == null) {

                        obtainMessagesForChat(manager, chatId, () -> cm.refresh(true));

                    } else {

                        // A pair without a file share stores nothing and sends no
                        // ACTION_MESSAGE_RECEIVED.
                        if (f != null) {

                            manager.putShare(m, f, false);

                            Context appContext = BaseApplication.Companion.takeContext();
                            appContext.sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED).setPackage(appContext.getPackageName()));
                        }
                    }
                }
            }

        } catch (Throwable th) {

            Console.error(th);
        }

        // An empty or missing recipient passes this filter; only a non-empty recipient that
        // differs from our SIP username stops the broadcast.
        String toSIPId = notification.getToSip();

        User user = UserRepositorySingletonImpl.INSTANCE.getUser(false);

        if (user != null) {

            String userSIPId = user.getSipUsername();

            Console.debug("SIPMSG :: Orig: %s, User SIP: %s",
                    toSIPId, userSIPId);

            if (!TextUtils.isEmpty(toSIPId) && !toSIPId.equals(userSIPId)) {

                Console.warning("SIPMSG :: Received message intended to the other SIP user");

                return;
            }
        }

        String ourSipId = getSipManager().getSipId();

        if (notification.getSip().equals(ourSipId)) {

            Console.warning("SIPMSG :: Received file share notification from us on another device");

            return;
        }

        Console.debug("SIPMSG :: Received file share notification from %s.", notification.getSip());

        sendBroadcast(Const.BROADCAST_FILE_SHARE, Parcels.wrap(notification));
    }

    /**
     * Header values are compared without regard to letter case. "all" logs out this device as
     * well; "other" logs out every device except the one whose id is in X-PT-DeviceId, so the
     * sending device stays logged in. Any other value, or a missing header, does nothing.
     */
    private void onLogout(ChatMessage chatMessage) {

        String deviceId = chatMessage.getCustomHeader("X-PT-DeviceId");

        String logoutType = chatMessage.getCustomHeader("X-PT-Logout");

        if (logoutType != null && logoutType.equalsIgnoreCase("all")) {

            Console.info("SIPMSG :: Logout: ALL");

            doLogout();

        } else

            if (logoutType != null

               && logoutType.equalsIgnoreCase("other")) {

                String ourDevice = Util.getDeviceId(getContext());

                if (!ourDevice.equals(deviceId)) {

                    Console.info("SIPMSG :: Logout: OTHER");

                    doLogout();
                }
            }
    }

    /**
     * Tells listeners to reload the chat list, with the cause "chat.extended"; no device filter is
     * applied.
     */
    private void onMessageChatExtended() {

        Console.log("SIPMSG :: Received message: chat extended notification");

        // Inform about change in chats
        Context applicationContext = ContextProviderImpl.INSTANCE.getContext();

        Intent intent = new Intent();
        intent.setAction(Const.BROADCAST_REFRESH_CHATS);
        intent.putExtra(Const.BROADCAST_REFRESH_CHATS_CAUSE, "chat.extended");
        intent.setPackage(applicationContext.getPackageName());

        applicationContext.sendBroadcast(intent);
    }

    /**
     * Deletes the stored message only when both ids are present and positive, then always closes
     * the chat's notification and broadcasts. For example, chatId 0 skips the deletion but still
     * broadcasts the notice.
     */
    private void onMessageDeleteNotification(ChatMessage message) {

        MessageDeleteNotification messageDeleteNotification = new MessageDeleteNotification(message);

        Console.log("SIPMSG :: Received message delete notification for message %d from chat %d.",
                messageDeleteNotification.getMessageId(), messageDeleteNotification.getChatId());

        // Delete the message itself
        try {

            Long chatId = messageDeleteNotification.getChatId();
            Long messageId = messageDeleteNotification.getMessageId();

            boolean ok = messageId != null && messageId > 0L && chatId != null && chatId > 0L;

            if (ok) {

                SekurDataManager.Companion.obtain().deleteMessage(chatId, messageId, true);
            }

        } catch (Exception e) {

            // A failed deletion is logged and does not stop the notification cancel and broadcast
            // below.
            Console.error("SIPMSG :: Failed to delete message: " + messageDeleteNotification.getMessageId(), e);
        }

        // Close the notification if it is opened
        Long chatId = messageDeleteNotification.getChatId();

        if (chatId != null) {

            // Notifications are keyed by chat id, so this closes the chat's whole notification,
            // not only the entry for the deleted message.
            NotificationUtil.cancelNotification(getContext(), chatId);
        }

        // Send broadcast notification
        sendBroadcast(Const.BROADCAST_MESSAGE_DELETE, Parcels.wrap(messageDeleteNotification));
    }

    /**
     * Unlike the other sender checks, this one keeps only notices whose SIP id equals ours, so
     * lifetime changes are applied only when they concern our own identity.
     */
    private void onMessageLifetimeChangeNotification(ChatMessage message) {

        MessageLifetimeChangeNotification notification = new MessageLifetimeChangeNotification(message);

        String sip = notification.getSip();
        String ourSIP = getSipManager().getSipId();

        if (!sip.equals(ourSIP)) {

            Console.warning("SIPMSG :: We should not receive message lifetime changes notifications for other users!?");

            return;
        }

        Console.debug("SIPMSG :: Received message lifetime change to %d seconds notification.",
                notification.getLifetime());

        sendBroadcast(Const.BROADCAST_MSG_LIFETIME, Parcels.wrap(notification));
    }

    /**
     * Stores an incoming text message and notifies. It skips our own messages by account id,
     * returns when no user is logged in, and drops duplicates already in the chat's queue. An
     * unknown chat is loaded from the server and then refreshed, while a known chat gets the
     * message inserted and ACTION_MESSAGE_RECEIVED. The system notification check runs in both
     * cases. Any throwable is logged, and the message is then lost for this path.
     */
    private void onMessageNotification(ChatMessage message) {

        Console.log("SIPMSG :: onMessageNotification() :: Received ::" + message.getText());

        MessageNotification notification = new MessageNotification(message);

        try {

            User me = UserRepositorySingletonImpl.INSTANCE.getUser(false);

            MessageEntity m = MessageNotificationConverter.INSTANCE.convert(notification);

            if (me != null && me.getAccountID() != null) {

                if (m.accountId != null && m.accountId.toString().equals(me.getAccountID())) {

                    Console.warning("SIPMSG :: onMessageNotification() :: SKIPPED :: " + message.getText());

                    return;
                }

            } else {

                return;
            }

            long chatId = m.chatId;

            Messages cm = MessagesManager.Companion.obtain(chatId).obtain();

            if (cm != null) {

                LinkedBlockingQueue<MessageEntity> messages = cm.getByChatId(chatId);

                if (messages != null) {

                    for (MessageEntity msg : messages) {

                        // Duplicate check by message id with a linear scan of the chat's queue, so
                        // a notice delivered twice is inserted only once.
                        if (msg != null && msg.getId() != null && msg.getId().equals(m.getId())) {

                            Console.warning("SIPMSG :: onMessageNotification() :: SKIPPED.2 :: " + message.getText());

                            return;
                        }
                    }
                }

                Console.log("SIPMSG :: onMessageNotification() :: ACCEPTED :: " + message.getText());

                SekurDataManager manager = SekurDataManager.Companion.obtain();

                SekurData sekurData = manager.obtain();

                if (sekurData != null) {

                    Console.log("SIPMSG :: onMessageNotification() :: Data obtained :: " + message.getText());

                    ChatEntity e = sekurData.getChats().getById(chatId);

                    if (e == null) {

                        // The message itself is not inserted here; it is expected to come with the
                        // chat load, after which the list is refreshed.
                        obtainMessagesForChat(manager, chatId, () -> cm.refresh(true));

                        Console.log("SIPMSG :: onMessageNotification() :: Obtain messages for chat :: " + message.getText());

                    } else {

                        cm.insert(m, "onMessageNotification", true);

                        Context appContext = BaseApplication.Companion.takeContext();
                        appContext.sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED).setPackage(appContext.getPackageName()));

                        Console.log("SIPMSG :: onMessageNotification() :: Insert :: " + message.getText());
                    }

                    // As for the contact notices: a system notification unless a chat screen of
                    // the app is in the foreground. It names the sender when it is a contact.
                    if (!NotificationUtil.isAppOnForeground(getContext()) || SekurApplication.shouldShowNotification()) {

                        Contacts contacts = ContactsManager.Companion.obtain().obtain();
                        Contact sender = contacts == null ? null : contacts.getContactBySip(notification.getSip());

                        // The sender is looked up by SIP id. A contact with both names null gives
                        // " " trimmed to "", the same empty title as an unknown sender, because
                        // this path has no username fallback.
                        NotificationUtil.postMessageNotification(getContext(), chatId,
                                sender == null ? "" : (Objects.toString(sender.getFirstName(), "") + " " + Objects.toString(sender.getLastName(), "")).trim());
                    }
                }
            }

        } catch (Throwable th) {

            Console.error(th);
        }
    }

    /**
     * Marks the message read in storage on Executor.MAIN and broadcasts the receipt. The broadcast
     * follows right after the update is handed over, so whether the stored copy has changed when
     * receivers run depends on how Executor.MAIN schedules the task.
     */
    private void onMessageReadNotification(ChatMessage message) {

        MessageReadNotification messageReadNotification = new MessageReadNotification(message);

        Console.log("SIPMSG :: Received message read notification for message %d at %s.",
                messageReadNotification.getMessageId(), messageReadNotification.getTimeRead());

        Long chatId = messageReadNotification.getChatId();
        Date timeRead = messageReadNotification.getTimeRead();
        Long messageId = messageReadNotification.getMessageId();

        Executor.MAIN.execute(() -> {

            try {

                DataCollection messages = MessagesManager.Companion.obtain(chatId).getMessages();

                if (messages != null) {

                    // The stored item is cast to MessageEntity; a missing id yields null and the
                    // update is skipped.
                    MessageEntity messageToUpdate = (MessageEntity) messages.getById(messageId);

                    if (messageToUpdate != null) {

                        messageToUpdate.setRead(true);
                        messageToUpdate.setDateRead(timeRead);

                        // Both the read flag and the read time are set before a single update call
                        // writes them.
                        messages.update(messageToUpdate, false);
                    }
                }

            } catch (Throwable th) {

                Console.error(th);
            }
        });

        sendBroadcast(Const.BROADCAST_MESSAGE_READ, Parcels.wrap(messageReadNotification));
    }

    /**
     * Skips presence sent under our own SIP user. The contact id comes from the X-PT-Orig header;
     * an empty header does nothing, and a non-numeric one throws NumberFormatException, which the
     * catch logs as a warning. The presence broadcast goes out only after the repository reports
     * success, so listeners see the new value only once it has been stored.
     */
    private void onPresenceNotification(ChatMessage chatMessage) {

        String username = chatMessage.getFromAddress().getUsername();
        String mySipUser = getSipManager().getSipId();

        if (username.equals(mySipUser)) {

            return;
        }

        try {

            // Parse the message and get the data required for the update

            String contactPTIdString = chatMessage.getCustomHeader("X-PT-Orig");

            if (!TextUtils.isEmpty(contactPTIdString)) {

                long contactId = Long.parseLong(contactPTIdString);
                String presence = chatMessage.getCustomHeader("X-PT-Presence");

                Console.debug("SIPMSG :: Contact %d changed presence to %s, broadcasting information...",
                        contactId, presence);

                // Update the contact's presence
                ContactsRepositorySingletonImpl contactsRepository = ContactsRepositorySingletonImpl.INSTANCE;

                contactsRepository.updatePresence(contactId, presence, new ApiCallback() {

                    @Override
                    public void onFailure(@NonNull Throwable t) {

                        Console.error(t);
                    }

                    @Override
                    public <RES> void onSuccess(@NonNull RES res) {

                        PresenceNotification presenceNotification = new PresenceNotification(contactId, presence);

                        sendBroadcast(Const.BROADCAST_PRESENCE, Parcels.wrap(presenceNotification));
                    }
                });
            }

        } catch (Exception e) {

            Console.warning(e);
        }
    }

    /**
     * Common path for payload broadcasts: the Parcelable is put under Const.BROADCAST_PAYLOAD and
     * delivery is limited to this package, so receivers read it from that key.
     */
    final void sendBroadcast(String broadcast, Parcelable parcelable) {

        Intent intent = new Intent(broadcast);
        intent.putExtra(Const.BROADCAST_PAYLOAD, parcelable);

        Context context = getContext();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Acts only when the screen is off. The first lock wakes the screen and keeps it lit briefly
     * after release; the second, partial lock keeps the CPU running. Both are timed to 2000 ms, so
     * they release on their own without an explicit release call.
     */
    private void wakeUpScreen() {

        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

        if (powerManager != null && !powerManager.isInteractive()) {

            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(

                    PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.ON_AFTER_RELEASE,

                    "Sekur:WakeLock:1");

            wakeLock.acquire(2000);

            PowerManager.WakeLock wakeLock2 = powerManager.newWakeLock(

                    PowerManager.PARTIAL_WAKE_LOCK,

                    "Sekur:WakeLock:1");

            wakeLock2.acquire(2000);
        }
    }

    /**
     * Callback for the contact name, which may be null. The contact request and response flows
     * hold it as a field of their ApiCallback so that success and failure share the same notify
     * logic.
     */
    interface ContactRequestAction {

        void action(@Nullable String contactName);
    }
}
