// Stand-in for the linphone SDK's CoreListener (the callbacks the app implements).
package org.linphone.core;

/**
 * Of these callbacks, the Core here only calls onGlobalStateChanged, onRegistrationStateChanged,
 * onNetworkReachable and onMessageReceived; the SDK's Core also calls others, such as
 * onCallStateChanged.
 */
public interface CoreListener {

    void onGlobalStateChanged(Core core, GlobalState state, String message);

    void onCallStateChanged(Core core, Call call, Call.State state, String message);

    void onCallStatsUpdated(Core core, Call call, CallStats callStats);

    void onCallEncryptionChanged(Core core, Call call, boolean mediaEncryptionEnabled, String authenticationToken);

    void onTransferStateChanged(Core core, Call transferred, Call.State call_state);

    void onInfoReceived(Core core, Call call, InfoMessage message);

    void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state);

    void onNotifyReceived(Core core, Event event, String notifiedEvent, Content body);

    void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content body);

    void onPublishStateChanged(Core core, Event event, PublishState state);

    void onConfiguringStatus(Core core, ConfiguringState status, String message);

    void onNetworkReachable(Core core, boolean reachable);

    void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info);

    void onLogCollectionUploadProgressIndication(Core core, int offset, int total);

    void onFriendListCreated(Core core, FriendList list);

    void onFriendListRemoved(Core core, FriendList list);

    void onCallLogUpdated(Core core, CallLog callLog);

    void onNotifyPresenceReceived(Core core, Friend friend);

    void onNewSubscriptionRequested(Core core, Friend friend, String url);

    void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method);

    void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message);

    void onChatRoomStateChanged(Core core, ChatRoom chatRoom, ChatRoom.State state);

    void onQrcodeFound(Core core, String result);

    void onCallCreated(Core core, Call call);

    void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url);

    void onIsComposingReceived(Core core, ChatRoom room);

    void onDtmfReceived(Core core, Call call, int dtmf);

    void onReferReceived(Core core, String referTo);

    void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs);

    void onEcCalibrationAudioInit(Core core);

    void onEcCalibrationAudioUninit(Core core);

    void onBuddyInfoUpdated(Core core, Friend linphoneFriend);

    void onNotifyPresenceReceivedForUriOrTel(Core core, Friend linphoneFriend, String uriOrTel, PresenceModel presenceModel);

    void onMessageReceived(Core lc, ChatRoom room, ChatMessage message);

    void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState cstate, String message);
}
