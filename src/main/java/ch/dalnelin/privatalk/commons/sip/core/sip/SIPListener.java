/*
 * Base Linphone CoreListener that fills the whole callback interface with empty methods and acts
 * on only two events. Incoming chat messages go to a MessageHandler, and registration state
 * changes go to a RegistrationStateHandler. Both handlers are fixed at construction and may be
 * null. When the message handler is null, the message is logged as an error; when the registration
 * handler is null, the change is dropped without a log entry. Subclasses such as SIPListenerImpl
 * override single callbacks and call super, which does nothing for the empty ones.
 */
package ch.dalnelin.privatalk.commons.sip.core.sip;

import ch.dalnelin.privatalk.commons.sip.handler.MessageHandler;
import ch.dalnelin.privatalk.commons.sip.handler.RegistrationStateHandler;

import com.dalrovia.commons.logging.Console;

import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.VersionUpdateCheckResult;

public abstract class SIPListener implements CoreListener {

    private final MessageHandler messageHandler;
    private final RegistrationStateHandler registrationStateHandler;

    /**
     * The registration handler comes first and the message handler second; subclass super calls
     * must keep that order.
     */
    public SIPListener(
            RegistrationStateHandler registrationStateHandler,
            MessageHandler messageHandler) {

        // Logs this object's string form before the fields are assigned, so each new listener
        // instance can be told apart in the log.
        Console.log("Creating SIPListener (creating new): %s", this);

        this.messageHandler = messageHandler;
        this.registrationStateHandler = registrationStateHandler;
    }

    /**
     * Does nothing, so subclass overrides can call super safely; SIPListenerImpl adds its own
     * handling on top.
     */
    @Override
    public void onGlobalStateChanged(Core core, GlobalState state, String message) {

    }

    /**
     * This callback and the ones after it, up to onNotifyPresenceReceivedForUriOrTel, are empty
     * stubs that only satisfy the CoreListener interface; their events are ignored unless a
     * subclass overrides them.
     */
    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {

    }

    @Override
    public void onCallStatsUpdated(Core core, Call call, CallStats callStats) {

    }

    @Override
    public void onCallEncryptionChanged(Core core, Call call, boolean mediaEncryptionEnabled, String authenticationToken) {

    }

    @Override
    public void onTransferStateChanged(Core core, Call transferred, Call.State call_state) {

    }

    @Override
    public void onInfoReceived(Core core, Call call, InfoMessage message) {

    }

    @Override
    public void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {

    }

    @Override
    public void onNotifyReceived(Core core, Event event, String notifiedEvent, Content body) {

    }

    @Override
    public void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content body) {

    }

    @Override
    public void onPublishStateChanged(Core core, Event event, PublishState state) {

    }

    @Override
    public void onConfiguringStatus(Core core, ConfiguringState status, String message) {

    }

    /**
     * Does nothing here; SIPListenerImpl overrides it to broadcast reachability and reset the
     * session counter.
     */
    @Override
    public void onNetworkReachable(Core core, boolean reachable) {

    }

    @Override
    public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {

    }

    @Override
    public void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {

    }

    @Override
    public void onFriendListCreated(Core core, FriendList list) {

    }

    @Override
    public void onFriendListRemoved(Core core, FriendList list) {

    }

    @Override
    public void onCallLogUpdated(Core core, CallLog callLog) {

    }

    @Override
    public void onNotifyPresenceReceived(Core core, Friend friend) {

    }

    @Override
    public void onNewSubscriptionRequested(Core core, Friend friend, String url) {

    }

    @Override
    public void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method) {

    }

    @Override
    public void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message) {

    }

    @Override
    public void onChatRoomStateChanged(Core core, ChatRoom chatRoom, ChatRoom.State state) {

    }

    @Override
    public void onQrcodeFound(Core core, String result) {

    }

    @Override
    public void onCallCreated(Core core, Call call) {

    }

    @Override
    public void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url) {

    }

    @Override
    public void onIsComposingReceived(Core core, ChatRoom room) {

    }

    @Override
    public void onDtmfReceived(Core core, Call call, int dtmf) {

    }

    @Override
    public void onReferReceived(Core core, String referTo) {

    }

    @Override
    public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {

    }

    @Override
    public void onEcCalibrationAudioInit(Core core) {

    }

    @Override
    public void onEcCalibrationAudioUninit(Core core) {

    }

    @Override
    public void onBuddyInfoUpdated(Core core, Friend linphoneFriend) {

    }

    @Override
    public void onNotifyPresenceReceivedForUriOrTel(Core core, Friend linphoneFriend, String uriOrTel, PresenceModel presenceModel) {

    }

    /**
     * Only the ChatMessage is passed on; the core and chat room arguments are dropped, so the
     * handler must work from the message alone.
     */
    @Override
    public void onMessageReceived(Core lc, ChatRoom room, ChatMessage message) {
        // A null handler does not throw; the message is lost and only an error is logged.
        if (messageHandler != null) {
            messageHandler.handleMessage(message);
        } else {
            Console.error("Message handler is null");
        }
    }

    /**
     * Only the new RegistrationState reaches the handler; the proxy config and the message text
     * are not forwarded.
     */
    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState cstate, String message) {
        // Unlike onMessageReceived, a null handler here is ignored without any log entry.
        if (registrationStateHandler != null) {
            registrationStateHandler.handleRegistrationState(cstate);
        }
    }
}
