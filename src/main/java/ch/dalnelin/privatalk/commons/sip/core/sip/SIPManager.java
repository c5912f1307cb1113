/*
 * Wraps one Linphone Core and a REST client to give the app its SIP chat functions. Chat creation,
 * message sending, share upload and download, and chat extension each run on Executor.MAIN, make a
 * blocking Retrofit call, and report back through the callback passed in. On the SIP side,
 * initCore creates and starts the core, starts the iterate thread, and queues a REGISTER action
 * with the current user's credentials. postInitCore then sets up TLS, SRTP and ringing, and throws
 * unless initCore's task has already assigned the core. Presence changes and composing
 * notifications go through the core, and atomic flags shared across threads guard registration,
 * composing, the event loop and readiness.
 */
package ch.dalnelin.privatalk.commons.sip.core.sip;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.R;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.storage.SekurDataDTO;
import ch.dalnelin.privatalk.commons.feature.chat.ChatCreateCallback;
import ch.dalnelin.privatalk.commons.feature.chat.ExtendChatCallback;
import ch.dalnelin.privatalk.commons.feature.chat.MessageDownloadCallback;
import ch.dalnelin.privatalk.commons.feature.chat.MessageSentCallback;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateMailChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.CreateSMSChatResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.SendMessageResponseData;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareResponseData;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.rest.RestApi;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;
import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;
import ch.dalnelin.privatalk.commons.sip.core.callback.CoreOperationCallback;
import ch.dalnelin.privatalk.commons.sip.data.SIPCredentials;
import ch.dalnelin.privatalk.commons.sip.data.SIPError;
import ch.dalnelin.privatalk.commons.sip.data.SIPErrorCode;
import ch.dalnelin.privatalk.commons.sip.exception.SIPInitializationException;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.commons.util.FileUtil;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;
import ch.dalnelin.privatalk.commons.util.SIPUtil;
import ch.dalnelin.privatalk.commons.util.Util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.data.Storage;
import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import org.linphone.core.AVPFMode;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatRoom;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PresenceActivity;
import org.linphone.core.PresenceBasicStatus;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.core.Transports;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Response;

public final class SIPManager {

    /**
     * Assigned by register() at the start of every registration attempt, even when the core is
     * null, and returned by getSipId.
     */
    private String sipId;

    /**
     * Stays null until the task queued by initCore runs on Executor.MAIN. Most methods check it
     * for null and log or return, but postInitCore throws when it is null, and
     * getSignalingTransportPorts dereferences it directly.
     */
    private Core core;

    /**
     * Set to true only by setSipRegistrationState on RegistrationState.Ok; nothing in this class
     * sets it back to false.
     */
    private final AtomicBoolean sipReady = new AtomicBoolean();
    /**
     * Makes sendComposingNotification drop a call that arrives while a previous call is still
     * sending.
     */
    private final AtomicBoolean composing = new AtomicBoolean();
    /**
     * The loop condition of the iterate thread; clearing it makes a running loop exit after its
     * current sleep and iterate step.
     */
    private final AtomicBoolean coreRunning = new AtomicBoolean();
    /**
     * Guards handleRegisterAction against overlapping registrations. register() clears it on both
     * success and failure, and handleRegisterAction's catch clears it when register() never ran.
     */
    private final AtomicBoolean registering = new AtomicBoolean();

    /**
     * Reads the core's current presence model, changes it and writes it back, all on
     * Executor.MAIN. Online maps to basic status Open and Offline to Closed. Any other PRESENCE
     * value applies the Linphone activity type when one is given and also sets the basic status to
     * Closed.
     */
    private void changePresenceTo(@Nullable PresenceActivity.Type linphonePresenceType,
                                  @Nullable PRESENCE privatalkPresenceType) {

        Executor.MAIN.execute(() -> {

            // Names the executing thread so log lines from this task can be traced to it.
            Thread.currentThread().setName("SIPManager.ChangePresenceTo");

            // The check happens inside the task because the core may be created or still missing
            // by the time the task runs.
            if (core == null) {

                Console.error("changePresenceTo(): Core is null.");

                return;
            }

            PresenceModel presenceModel = core.getPresenceModel();

            switch (privatalkPresenceType) {

                case Online:

                    presenceModel.setBasicStatus(PresenceBasicStatus.Open);

                    break;

                case Offline:

                    presenceModel.setBasicStatus(PresenceBasicStatus.Closed);

                    break;

                default:

                    if (linphonePresenceType != null) {

                        presenceModel.setActivity(linphonePresenceType, null);

                    } else {

                        Console.error("Can't apply null presence to a presence model.");
                    }

                    presenceModel.setBasicStatus(PresenceBasicStatus.Closed);
            }

            // Writing the modified model back to the core is what applies the presence change.
            core.setPresenceModel(presenceModel);
        });
    }

    /**
     * Builds a SIP URL from the remote id with Util.createSIPUrl and asks the core for the
     * matching chat room. Returns null while the core is null; otherwise it returns whatever the
     * core returns.
     */
    private ChatRoom getChatRoom(String remoteSipId) {

        if (core != null) {

            return core.getChatRoomFromUri(Util.createSIPUrl(remoteSipId));
        }

        return null;
    }

    /**
     * Starts from the core's current transports, disables TCP and UDP with -1, and puts signaling
     * on TLS port 5061. It needs a non-null core and is called only from postInitCore after that
     * method's null check.
     */
    private Transports getSignalingTransportPorts() {

        Transports t = core.getTransports();

        t.setTcpPort(-1); // Disable TCP
        t.setUdpPort(-1); // Disable UDP

        t.setTlsPort(5061); // Enable TLS

        return t;
    }

    /**
     * Loads the user from cache only when the device reports being offline; otherwise it passes
     * false so the repository may fetch fresh data.
     */
    private User getUser() {

        boolean loadFromCache = NetworkUtil.isOffline();
        return UserRepositorySingletonImpl.INSTANCE.getUser(loadFromCache);
    }

    /**
     * The type is null for the online and offline payloads, so only activity-based changes are
     * logged before delegating.
     */
    private void handlePresenceChangeAction(PresenceActivity.Type type, PRESENCE presence) {

        if (type != null) {

            Console.debug("Changing presence to %s.", type.toString());
        }

        changePresenceTo(type, presence);
    }

    /**
     * Runs a registration with the given credentials. It returns silently while offline without
     * invoking the callback. On success it stores the credentials and reports true; on
     * SIPInitializationException it broadcasts a REGISTRATION SIPError and reports false.
     */
    private void handleRegisterAction(SIPCredentials remoteSipCredentials,
                                      @Nullable CoreOperationCallback callback) {

        if (NetworkUtil.isOffline()) {

            return;
        }

        // A request that arrives while another registration is running is dropped, and its
        // callback is never called.
        if (registering.get()) {

            Console.log("Registration already in progress");

            return;
        }

        registering.set(true);

        Console.info("Initiating SIP proxy registration");

        final Context context = ContextProviderImpl.INSTANCE.getContext();

        try {

            // A missing core is turned into SIPInitializationException so that it follows the same
            // broadcast-and-callback error path as a failed proxy configuration.
            if (core == null) {

                Exception error = new IllegalStateException("Core is null in register method");
                String errorMessage = error.getMessage();

                throw new SIPInitializationException(errorMessage, error);
            }

            register(remoteSipCredentials.getSipId(), remoteSipCredentials.getSipPassword());

            // The credentials are written to Storage only after register() returns without
            // throwing, so a failed attempt leaves the stored values unchanged.
            Storage.INSTANCE.put("SIP_ID", remoteSipCredentials.getSipId());
            Storage.INSTANCE.put("SIP_PASSWORD", remoteSipCredentials.getSipPassword());

            if (callback != null) {

                callback.onOperationCompleted(true);
            }

            Console.info("SIP proxy registration completed");

        } catch (SIPInitializationException e) {

            Console.error(e);

            // The error broadcast carries a Parcels-wrapped SIPError under Const.BROADCAST_PAYLOAD
            // so receivers can unwrap the code.
            Intent sipErrorIntent = new Intent(Const.BROADCAST_ERROR);
            SIPError sipError = new SIPError(SIPErrorCode.REGISTRATION);

            sipErrorIntent.putExtra(Const.BROADCAST_PAYLOAD, Parcels.wrap(sipError));

            context.sendBroadcast(sipErrorIntent);

            if (callback != null) {

                callback.onOperationCompleted(false);
            }

            // Cleared here as well because, when the core is null, register() never ran and so
            // never reset the flag.
            registering.set(false);
        }
    }

    private boolean isCoreRunning() {

        return coreRunning.get();
    }

    /**
     * Synchronized. It first clears coreRunning so that an existing loop thread stops, then starts
     * a new thread that sets the flag again and drives core.iterate(). Linphone only processes its
     * events and callbacks when iterate is called regularly.
     */
    private synchronized void iterate() {

        if (core != null) {

            if (isCoreRunning()) {

                setCoreRunning(false);
            }

            new Thread(() -> {

                Thread.currentThread().setName("Linphone.Iterate");

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                Console.info("SIPMSG :: event loop: STARTED");

                try {

                    setCoreRunning(true);

                    while (isCoreRunning()) {

                        try {

                            // Caps the loop at about 50 iterations per second. An interrupt is
                            // only logged, and the loop continues.
                            Thread.sleep(20);

                        } catch (InterruptedException e) {

                            Console.warning(e);
                        }

                        try {

                            // An exception from a single iterate call is logged and sent to
                            // Crashlytics without ending the loop.
                            core.iterate();

                        } catch (Exception e) {

                            Console.error(e);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    Console.info("SIPMSG :: event loop: STOPPED");

                } catch (Exception e) {

                    Console.error(e);
                }

            }).start();
        }
    }

    /**
     * Synchronized so registrations cannot interleave. It drops the default proxy, all auth info
     * and all proxy configs, then builds a new TLS proxy config and auth info for the given id.
     * Example: id 1234 and proxy host P give identity "sip:1234@P" and proxy "sip:P". When the
     * core is null it only records the id and clears the registering flag.
     */
    private synchronized void register(String sipId, String sipPassword)
            throws SIPInitializationException {

        Console.info("SIPMSG :: Register :: Starting SIP registration sequence");

        // Recorded before the null check, so getSipId returns the newest attempted id even if
        // configuration fails.
        this.sipId = sipId;

        if (core != null) {

            Console.debug("SIPMSG :: Register :: Clearing Linphone proxy and auth data: START");

            // The default proxy is unset before the configs are cleared, so no removed config
            // stays referenced as the default.
            core.setDefaultProxyConfig(null);
            core.clearAllAuthInfo();
            core.clearProxyConfig();

            Console.debug("SIPMSG :: Register :: Clearing Linphone proxy and auth data: END");

            try {

                String sipProxy = Util.getSIPProxy();
                String sipIdentity = "sip:" + sipId + "@" + sipProxy;
                String sipProxyAddress = "sip:" + sipProxy;

                Address proxyAddress = Factory.instance().createAddress(sipProxyAddress);
                Address identity = Factory.instance().createAddress(sipIdentity);

                // Factory.createAddress returns null for a string it cannot parse; that case
                // becomes a CoreException so it reaches the catch below.
                if (proxyAddress != null && identity != null) {

                    identity.setDisplayName("");

                    // Setting TLS on the proxy address makes the string from asStringUriOnly carry
                    // the transport, which the proxy config uses as its server address.
                    proxyAddress.setTransport(TransportType.Tls);

                } else {

                    throw new CoreException("Proxy or Identity address is null !");
                }

                ProxyConfig proxyConfig = core.createProxyConfig();
                proxyConfig.setIdentityAddress(identity);
                proxyConfig.setServerAddr(proxyAddress.asStringUriOnly());
                proxyConfig.setRoute(null);
                // Registration expires after 3600 seconds. AVPF and quality reporting are turned
                // off for this account.
                proxyConfig.setExpires(3600);
                proxyConfig.enableRegister(true);
                proxyConfig.setAvpfMode(AVPFMode.Disabled);
                proxyConfig.enableQualityReporting(false);
                proxyConfig.setQualityReportingCollector(null);
                proxyConfig.setQualityReportingInterval(0);

                // Username is the SIP id with an empty user id and the plain password. HA1 and
                // realm are null, and the proxy host is the domain.
                AuthInfo authInfo = Factory.instance().createAuthInfo(sipId, "", sipPassword, null, null, sipProxy);

                // The config is added before it is made the default, and the matching auth info is
                // added last.
                core.addProxyConfig(proxyConfig);
                core.setDefaultProxyConfig(proxyConfig);
                core.addAuthInfo(authInfo);

            } catch (Exception e) {

                Console.error(e);

                // Cleared before rethrowing so that a later registration attempt is not blocked.
                registering.set(false);

                throw new SIPInitializationException("Error creating SIP proxy configuration", e);
            }
        }

        registering.set(false);

        Console.info("SIP registration sequence completed.");
    }

    /**
     * The flag is written only here so that every change is logged.
     */
    private void setCoreRunning(boolean coreRunning) {

        Console.debug("SIPMSG :: setCoreRunning: " + coreRunning);

        this.coreRunning.set(coreRunning);
    }

    /**
     * Asks the backend to create a chat with the given SIP user ids and the unique identifier,
     * then reports through the callback. chatId stays 0 and created stays false unless a
     * successful response carries a body. The Retrofit call runs synchronously, so it blocks the
     * Executor.MAIN thread until the response arrives.
     */
    public void createChat(Set<Long> sipUserIds,
                           ChatCreateCallback callback,
                           String name,
                           UUID uniqueIdentifier,
                           String pendingId) {

        Executor.MAIN.execute(() -> {

            boolean created = false;
            long chatId = 0;
            final RestApi api = RestApiImpl.INSTANCE;

            try {

                String deviceId = Util.getDeviceId(ContextProviderImpl.INSTANCE.getContext());
                User user = getUser();

                if (user == null) {

                    Exception error = new IllegalStateException("User is null");

                    Console.error(error);
                    FirebaseCrashlytics.getInstance().recordException(error);

                    // The null-user path reports failure here and returns, so the callback at the
                    // end is not reached on this path.
                    callback.onChatCreated(false, chatId, uniqueIdentifier, pendingId, name);

                    return;
                }

                String sipId = user.getSipUsername();
                // The caller is identified to the backend by the current user's SIP username and
                // this device's id.
                Call<CreateChatResponseData> call = api.createChat(sipId, deviceId, sipUserIds, uniqueIdentifier);

                Response<CreateChatResponseData> response = call.execute();

                if (response.isSuccessful()) {

                    CreateChatResponseData responseData = response.body();

                    // An HTTP success with an empty body still counts as failure, so the callback
                    // gets false and chat id 0.
                    if (responseData == null) {

                        Exception error = new IllegalStateException("Response data is null");

                        Console.error(error);

                    } else {

                        created = true;

                        chatId = responseData.getId();

                        Console.info("Chat has been created. Id for the chat: %d", chatId);
                    }

                } else {

                    Exception error = new IllegalStateException("Response is not successful, code: " + response.code());

                    Console.error(error);
                }

            } catch (Exception e) {

                Console.error(e);
            }

            // Reached after success, an unsuccessful response, or a caught exception, carrying the
            // values gathered above.
            callback.onChatCreated(created, chatId, uniqueIdentifier, pendingId, name);
        });
    }

    /**
     * Follows the same flow as createChat, but sends phonebook invitees to the mail-chat endpoint
     * and reads the id through getChatid. The null-user, empty-body and unsuccessful-response
     * cases go to Crashlytics without being logged to the console.
     */
    public void createEmailChat(Set<PhonebookInvitee> recipients,
                                ChatCreateCallback callback,
                                String name,
                                UUID uniqueIdentifier,
                                String pendingId) {

        Executor.MAIN.execute(() -> {

            boolean created = false;
            long chatId = 0;
            final RestApi api = RestApiImpl.INSTANCE;

            try {

                String deviceId = Util.getDeviceId(ContextProviderImpl.INSTANCE.getContext());
                User user = getUser();

                if (user == null) {

                    Exception error = new IllegalStateException("User is null when creating " +
                            "email chat");

                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onChatCreated(false, chatId, uniqueIdentifier, pendingId, name);

                    return;
                }

                String sipId = user.getSipUsername();
                Call<CreateMailChatResponseData> call = api.createMailChat(
                        sipId, deviceId, recipients, uniqueIdentifier);

                Response<CreateMailChatResponseData> response = call.execute();

                if (response.isSuccessful()) {

                    CreateMailChatResponseData responseData = response.body();

                    if (responseData == null) {

                        Exception error = new IllegalStateException("Response data is null");

                        FirebaseCrashlytics.getInstance().recordException(error);

                    } else {

                        created = true;

                        chatId = responseData.getChatid();

                        Console.info("Chat has been created. Id for the chat: %d", chatId);
                    }

                } else {

                    IllegalStateException error = new IllegalStateException("" +
                            "Response is not successful, code: " + response.code());

                    FirebaseCrashlytics.getInstance().recordException(error);
                }

            } catch (Exception e) {

                Console.error(e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            callback.onChatCreated(created, chatId, uniqueIdentifier, pendingId, name);
        });
    }

    /**
     * Mirrors createEmailChat for SMS invitees and the SMS-chat endpoint. The callback gets false
     * and chat id 0 unless a successful response carries a body.
     */
    public void createSMSChat(Set<PhonebookInvitee> recipients,
                              ChatCreateCallback callback,
                              String name,
                              UUID uniqueIdentifier,
                              String pendingId) {

        Executor.MAIN.execute(() -> {

            boolean created = false;
            long chatId = 0;
            final RestApi api = RestApiImpl.INSTANCE;

            try {

                String deviceId = Util.getDeviceId(ContextProviderImpl.INSTANCE.getContext());
                User user = getUser();

                if (user == null) {

                    Exception error = new IllegalStateException("User is null when creating SMS " +
                            "chat");

                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onChatCreated(false, chatId, uniqueIdentifier, pendingId, name);

                    return;
                }

                String sipId = user.getSipUsername();
                Call<CreateSMSChatResponseData> call = api.createSMSChat(
                        sipId, deviceId, recipients, uniqueIdentifier);

                Response<CreateSMSChatResponseData> response = call.execute();

                if (response.isSuccessful()) {

                    CreateSMSChatResponseData responseData = response.body();

                    if (responseData == null) {

                        Exception error = new IllegalStateException("Response data is null");

                        FirebaseCrashlytics.getInstance().recordException(error);

                    } else {

                        created = true;

                        chatId = responseData.getChatid();

                        Console.info("Chat has been created. Id for the chat: %d", chatId);
                    }

                } else {

                    IllegalStateException error = new IllegalStateException("" +
                            "Response is not successful, code: " + response.code());

                    FirebaseCrashlytics.getInstance().recordException(error);
                }

            } catch (Exception e) {

                Console.error(e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            callback.onChatCreated(created, chatId, uniqueIdentifier, pendingId, name);
        });
    }

    /**
     * Signals the start before any check, then fetches the share with the current user's SIP
     * username and passes the callback along to the API call. The whole body is read into memory
     * with bytes().
     */
    public void downloadShare(MessageEntity message, MessageDownloadCallback callback) {

        Executor.MAIN.execute(() -> {

            boolean downloaded = false;
            byte[] share = null;

            callback.onMessageDownloadStarted(message);

            final RestApi api = RestApiImpl.INSTANCE;

            try {

                User user = getUser();

                if (user == null) {

                    Exception error = new IllegalStateException("Could not download with null user");

                    Console.error(error);
                    FirebaseCrashlytics.getInstance().recordException(error);

                    callback.onMessageDownloaded(message, false, null);

                    return;
                }

                String sipId = user.getSipUsername();
                Response<ResponseBody> response = api.downloadShare(sipId, message, callback);

                // An unsuccessful response or a missing body leaves downloaded false and share
                // null, and neither case is logged.
                if (response.isSuccessful()) {

                    ResponseBody body = response.body();

                    if (body != null) {

                        share = body.bytes();
                        downloaded = true;
                    }
                }

            } catch (Exception e) {

                Console.error(e);
            }

            // share is non-null only when downloaded is true.
            callback.onMessageDownloaded(message, downloaded, share);
        });
    }

    /**
     * Maps the action to a Runnable and queues it on Executor.MAIN. Any action other than REGISTER
     * and CHANGE_PRESENCE queues an empty task. If the executor rejects the task, the rejection is
     * only logged and the callback is never invoked.
     */
    public void executeAction(SIPManagerAction action,
                              Intent intent,
                              @Nullable CoreOperationCallback callback) {

        Runnable r;

        switch (action) {

            case REGISTER:

                r = () -> {

                    Console.info("SIP register action command received");

                    SIPManager.this.handleRegisterAction(

                            Parcels.unwrap(intent.getParcelableExtra(SIPManager.Params.PAYLOAD)),
                            callback
                    );
                };

                break;

            case CHANGE_PRESENCE:

                r = () -> {

                    Console.info("SIP change presence action command received");

                    // The CHANGE_PRESENCE payload is a plain string. For example, "Online" in any
                    // case leaves type null, so changePresenceTo takes its Online branch.
                    String remotePresence = intent.getStringExtra(SIPManager.Params.PAYLOAD);
                    PRESENCE presence =
                            SIPUtil.presenceActivityTypeFromString(remotePresence);

                    PresenceActivity.Type type = null;

                    try {

                        // Any other string must exactly match a PresenceActivity.Type constant
                        // name, because valueOf is case-sensitive. An unknown name throws
                        // IllegalArgumentException and a null payload throws NullPointerException;
                        // both are caught and leave type null.
                        if (!"online".equalsIgnoreCase(remotePresence) &&
                                !"offline".equalsIgnoreCase(remotePresence)) {

                            type = PresenceActivity.Type.valueOf(remotePresence);
                        }

                    } catch (Exception e) {

                        Console.error(e);
                    }

                    SIPManager.this.handlePresenceChangeAction(type, presence);
                };

                break;

            default:

                r = () -> {
                };
        }

        try {

            Executor.MAIN.execute(r);

        } catch (RejectedExecutionException e) {

            Console.error(e);
        }
    }

    /**
     * Adds each user to an existing chat one blocking request at a time and reports a single
     * result. A chat id of 0 or less is rejected on the caller's thread before anything is queued.
     * It uses the cached user directly rather than getUser.
     */
    public void extendChat(long chatId, Collection<Long> userIds, ExtendChatCallback callback) {

        if (chatId <= 0) {

            IllegalArgumentException error = new IllegalArgumentException("Chat ID is <= 0");

            FirebaseCrashlytics.getInstance().recordException(error);

            callback.onChatExtended(false);

            return;
        }

        Executor.MAIN.execute(() -> {

            User user = UserCacheSingletonImpl.INSTANCE.get();
            boolean extended = false;

            if (user != null) {

                // An empty collection is only reported to Crashlytics. The loop then makes no
                // requests, and allExtended keeps its initial value.
                if (userIds.isEmpty()) {

                    IllegalArgumentException error =
                            new IllegalArgumentException("Other parties collection is empty when " +
                                    "tried to extend the chat");

                    FirebaseCrashlytics.getInstance().recordException(error);
                }

                // Stays true only if every party has been added successfully
                boolean allExtended = true;

                for (Long userId : userIds) {

                    String sipId = user.getSipUsername();
                    final RestApi api = RestApiImpl.INSTANCE;

                    try {

                        Call<ResponseData> call = api.extendChat(sipId, chatId, userId);
                        Response<ResponseData> response = call.execute();

                        ResponseBody errorBody;

                        // The first failing user stops the loop, so users later in the collection
                        // are not attempted and users earlier in it stay added.
                        if (!response.isSuccessful()) {

                            errorBody = response.errorBody();

                            // The error body is read as text for the report, and "no error" is
                            // used when the backend sent none.
                            String errorText = String.format(
                                    "Error from the backend when tried to extend chat, " +
                                            "error='%s'", errorBody != null ? errorBody.string() :
                                            "no error");

                            IllegalStateException error = new IllegalStateException(errorText);

                            FirebaseCrashlytics.getInstance().recordException(error);

                            allExtended = false;

                            break;
                        }

                        ResponseData responseData = response.body();

                        if (responseData == null) {

                            IllegalStateException error = new IllegalStateException(
                                    "Null response body received from the backend when tried to " +
                                            "extend the chat.");

                            FirebaseCrashlytics.getInstance().recordException(error);

                            allExtended = false;

                            break;
                        }

                    } catch (Exception e) {

                        FirebaseCrashlytics.getInstance().recordException(e);

                        allExtended = false;

                        break;
                    }
                }

                extended = allExtended;

            } else {

                IllegalStateException error = new IllegalStateException("Null user instance " +
                        "when trying to extend chat");

                FirebaseCrashlytics.getInstance().recordException(error);
            }

            // Reached on both the user and null-user paths; on the null-user path extended is
            // still false.
            callback.onChatExtended(extended);
        });
    }

    public Core getCore() {
        return core;
    }

    /**
     * Returns null until register() has run at least once.
     */
    public String getSipId() {
        return sipId;
    }

    /**
     * Returns at once if a core already exists; otherwise it queues creation on Executor.MAIN. The
     * queued task creates the core with no config files, attaches the listener, starts it and
     * launches the iterate loop. If a user is available it then queues a REGISTER action with that
     * user's credentials. It does not call postInitCore.
     */
    public void initCore(SIPListener listener, Context context) {

        if (core != null) {

            Console.warning("Linphone core instance already initialized.");

            return;
        }

        Executor.MAIN.execute(() -> {

            try {

                Console.info("Core initializing, Linphone version: %s, %s",
                        "4.0.0",
                        4001);

                core = Factory.instance().createCore(null, null, context);

                core.addListener(listener);

                Console.info("Core initialized.");

                core.start();

                Console.info("Core started.");

                // The event loop is started before registration is queued, so the core is already
                // being iterated while it registers.
                SIPManager.this.iterate();

                User user = getUser();

                if (user != null) {

                    // This sleep delays queuing the registration by one second on this executor
                    // thread, during which the iterate loop is already running.
                    Thread.sleep(1000);

                    SIPCredentials credentials =
                            new SIPCredentials(user.getSipUsername(), user.getSipPassword());

                    Intent intent = new Intent();

                    intent.putExtra(SIPManager.Params.PAYLOAD, Parcels.wrap(credentials));

                    // The completion callback here only logs the outcome.
                    executeAction(SIPManagerAction.REGISTER, intent, completed -> {

                        if (completed) {

                            Console.info("Registration completed");

                        } else {

                            Console.error("Registration failed");
                        }
                    });
                }

            } catch (Exception e) {

                Console.error(e);
            }
        });
    }

    public boolean isSipReady() {

        return sipReady.get();
    }

    /**
     * Runs synchronously on the caller's thread and throws unless the core exists. It replaces
     * rootca.cer in the app files directory with a fresh copy of the raw resource, then sets TLS,
     * SRTP and ringing options on the core. Any failure is rethrown wrapped in a RuntimeException.
     */
    public void postInitCore(Context context) throws RuntimeException {

        if (core == null) {

            throw new RuntimeException("Core is null");
        }

        try {

            String rootCaPath = context.getFilesDir().getAbsolutePath() + "/rootca.cer";
            File file = new File(rootCaPath);

            // The old file is deleted before copying so the resource is written fresh on every
            // call. A failed delete is only logged, and the copy is still attempted.
            if (file.exists()) {

                if (!file.delete()) {

                    Console.error("Root CA: Could not cleanup the file.");
                }
            }

            if (FileUtil.copyFromResources(context, R.raw.rootca, rootCaPath)) {

                Console.info("Root CA: Copied to: %s", rootCaPath);

            } else {

                Console.error("Root CA: Couldn't copy to: %s", rootCaPath);
            }

            // The copy's return value is only logged; whether the file exists afterwards decides
            // whether setup continues.
            if (!file.exists()) {
                throw new IllegalStateException("Root CA: file does not exist: "
                        + file.getAbsolutePath());
            }

            core.setRootCa(file.getAbsolutePath());
            // Media must be SRTP-encrypted, and setting the encryption as mandatory makes the core
            // require it rather than just prefer it.
            core.setMediaEncryption(MediaEncryption.SRTP);

            core.setMediaEncryptionMandatory(true);

            // Signaling uses TLS only, with TCP and UDP disabled by getSignalingTransportPorts.
            core.setTransports(getSignalingTransportPorts());

            core.enableAdaptiveRateControl(true);
            core.setAvpfMode(AVPFMode.Disabled);
            // Clears the ring and ringback sounds, the ringer device and the remote ringback tone,
            // and turns off ringing during incoming early media.
            core.setRing(null);
            core.setRingback(null);
            core.setRingDuringIncomingEarlyMedia(false);

            core.setRingerDevice(null);

            core.setRemoteRingbackTone(null);

            Console.info("Linphone core instance created and post initialized.");

        } catch (Exception e) {

            throw new RuntimeException("Failed to post initialize Linphone core", e);
        }
    }

    /**
     * Runs on the caller's thread. It sends one SIP chat message to each distinct party, with body
     * "<state>active</state>" or "<state>idle</state>" and three custom headers. A chat id of 0 or
     * less throws before the composing flag is touched. A null party list sends nothing. The
     * parameter composing shadows the field, so the guard flag is always reached through
     * this.composing.
     */
    public void sendComposingNotification(String deviceId,
                                          long chatId,
                                          @Nullable List<Contact> chatParties,
                                          boolean composing)
            throws IllegalArgumentException {

        if (chatId <= 0) {

            throw new IllegalArgumentException("Chat id is invalid:" + chatId);
        }

        if (this.composing.get()) {

            Console.warning("Composition: Already composing");

            return;
        }

        this.composing.set(true);

        // A LinkedHashSet drops duplicate SIP ids and keeps the contacts' order. For example,
        // three contacts where two share one id produce two messages.
        Set<String> chatPartiesSipIds = new LinkedHashSet<>();

        if (chatParties != null) {

            for (Contact partyContact : chatParties) {

                chatPartiesSipIds.add(partyContact.getSip());
            }
        }

        Console.log("Composition: SIP ids count: %s", chatPartiesSipIds.size());

        for (String chatPartySipId : chatPartiesSipIds) {

            // A party without an existing chat room is logged and skipped; it does not stop the
            // messages to the other parties.
            ChatRoom chatRoom = getChatRoom(chatPartySipId);

            if (chatRoom != null) {

                // First create chat message, when you have ChatMessage, then set states
                ChatMessage msg = chatRoom.createMessage(

                        composing ? "<state>active</state>" : "<state>idle</state>"
                );

                if (msg != null) {

                    // With chat id 42 and composing true, the headers carry "42" and "true". The
                    // same values are logged through this array as format arguments.
                    Object[] out = {

                            "X-PT-DeviceId", deviceId,
                            "X-PT-ChatId", String.valueOf(chatId),
                            "X-PT-IsComposing", String.valueOf(composing)
                    };

                    Console.log("Composition: Sending, %s=%s; %s=%s; %s=%s", out);

                    String key = "X-PT-DeviceId";

                    msg.addCustomHeader(key, deviceId);

                    key = "X-PT-ChatId";

                    msg.addCustomHeader(key, String.valueOf(chatId));

                    key = "X-PT-IsComposing";

                    msg.addCustomHeader(key, String.valueOf(composing));

                    Console.debug("Composition: Sent");

                    // The headers are added before sending because the message goes out with
                    // whatever headers it has at this point.
                    chatRoom.sendChatMessage(msg);

                } else {

                    Console.error("Composition: null chat message");
                }

            } else {

                Console.error("Composition: null chat room");
            }
        }

        // Cleared only after every party has been processed, so a call arriving meanwhile is
        // dropped by the guard above.
        this.composing.set(false);
    }

    /**
     * Posts the message text, quote and pending id to the backend under the current user and
     * device. On a successful response with a body, the message takes the server-assigned id and
     * account id. The callback then receives the updated message and whether it was sent.
     */
    public void sendMessage(MessageEntity message, MessageSentCallback callback) {

        Executor.MAIN.execute(() -> {

            Console.log("%s START", "Sending message :: SIP Manager ::");

            // Starts false. Only a successful response with a body sets it.
            AtomicBoolean sent = new AtomicBoolean(false);
            final RestApi api = RestApiImpl.INSTANCE;

            try {

                String deviceId =
                        Util.getDeviceId(ContextProviderImpl.INSTANCE.getContext());

                User user = getUser();

                if (user == null) {

                    Exception error = new IllegalStateException("User is null");

                    Console.error("%s ERROR: %s", "Sending message :: SIP Manager ::",
                            error.getMessage());

                    Console.error(error);
                    FirebaseCrashlytics.getInstance().recordException(error);

                    callback.onMessageSent(message, false);

                    // This early return skips setSending(false) below, so on the null-user path
                    // the message's sending state is left as it was.
                    return;
                }

                Console.log("%s User is ok", "Sending message :: SIP Manager ::");

                Call<SendMessageResponseData> call = api.sendMessage(message.chatId,
                        user.getSipUsername(), deviceId, message.getText(), message.quote,
                        message.getPendingId());

                Response<SendMessageResponseData> response = call.execute();
                String ux = message.getUniqueIdentification();

                Console.log("MESSAGING API :: SENDING :: Request :: Unique identifier = '" + ux + "'");
                Console.log("%s We have response", "Sending message :: SIP Manager ::");

                if (response.isSuccessful()) {

                    SendMessageResponseData responseData = response.body();

                    if (responseData == null) {

                        Exception error =
                                new IllegalStateException("Response data is null");

                        Console.error("%s ERROR: %s", "Sending message :: SIP Manager ::",
                                error.getMessage());

                        Console.error(error);
                        FirebaseCrashlytics.getInstance().recordException(error);

                    } else {

                        // The local id is kept as the previous id before being replaced, so
                        // callers can still match the message to its earlier local record.
                        message.setPreviousId(message.getId());

                        message.setId(responseData.getMessageId());
                        message.accountId = responseData.getAccountId();

                        sent.set(true);
                    }

                } else {

                    Exception error = new IllegalStateException("Response was not successful, resp. code: " + response.code());

                    Console.error(error);

                    sent.set(false);
                }

            } catch (Exception e) {

                Console.error("%s ERROR: %s", "Sending message :: SIP Manager ::",
                        e.getMessage());

                Console.error(e);
                FirebaseCrashlytics.getInstance().recordException(e);

                sent.set(false);
            }

            // Reached after success, failure or exception, so in all of these cases the message
            // stops being marked as sending before the callback runs.
            message.setSending(false);

            callback.onMessageSent(message, sent.get());
        });
    }

    /**
     * Only RegistrationState.Ok has an effect; any other state leaves sipReady unchanged.
     */
    public void setSipRegistrationState(RegistrationState registrationState) {

        if (registrationState == RegistrationState.Ok) {

            sipReady.set(true);
        }
    }

    /**
     * Uploads a message's share and then, whatever the upload result, deletes the local file
     * stored for that message id. The Call object is handed to the callback through
     * onMessageUploadReady before it executes. The callback's onMessageSent reports the result.
     * When the user is null it reports failure and returns before the file cleanup.
     */
    public void uploadMessage(MessageEntity message,
                              FileShareEntity shareInfo,
                              MessageSentCallback callback) {

        Executor.MAIN.execute(() -> {

            boolean uploaded = false;

            final RestApi api = RestApiImpl.INSTANCE;

            callback.onMessageUploadStarted(message);

            Call<UploadShareResponseData> call;

            try {

                User user = getUser();

                if (user == null) {

                    Exception error = new IllegalStateException("Could not upload with null user");

                    Console.error(error);
                    FirebaseCrashlytics.getInstance().recordException(error);

                    callback.onMessageSent(message, false);

                    return;
                }

                String deviceId = Util.getDeviceId(ContextProviderImpl.INSTANCE.getContext());

                // Five slots match the five %s in the later log format; the first two are fixed
                // now and the last three are filled after the call executes.
                Object[] out = new Object[5];

                out[0] = "Share upload :: ";
                out[1] = "END";

                call = api.uploadShare(user.getSipUsername(), message, shareInfo, deviceId,
                        callback);

                Console.log("%s Share upload call: %s", "Share upload :: ", "STARTING");

                callback.onMessageUploadReady(message, call);

                // The inner catch handles I/O failures of the call itself and still lets the file
                // cleanup run.
                try {

                    Response<UploadShareResponseData> response = call.execute();

                    out[2] = call.isExecuted();
                    out[3] = response.code();
                    out[4] = response.isSuccessful();

                    Console.log("%s Share upload call: %s :: %s, %s, %s", out);

                    if (response.isSuccessful()) {

                        UploadShareResponseData body = response.body();

                        if (body != null) {

                            uploaded = true;

                        } else {

                            Exception error = new IllegalStateException("Response data is null");

                            FirebaseCrashlytics.getInstance().recordException(error);
                        }

                    } else {

                        Exception error = new IllegalStateException("" +
                                "Response is not successful, code: " + response.code());

                        FirebaseCrashlytics.getInstance().recordException(error);
                    }

                } catch (IOException e) {

                    Object[] outErr = {

                            "Share upload :: ",
                            "ERROR (1)",
                            e.getMessage()
                    };

                    FirebaseCrashlytics.getInstance().recordException(e);
                    Console.error("%s Share upload call %s: %s", outErr);
                }

            } catch (Exception e) {

                Object[] outErr = {

                        "Share upload :: ",
                        "ERROR (2)",
                        e.getMessage()
                };

                Console.error(e);
                FirebaseCrashlytics.getInstance().recordException(e);
                Console.error("%s Share upload call %s: %s", outErr);
            }

            // Old files clean up

            try {

                // The id is read after the upload, so the cleanup uses whatever id the message
                // holds at this point. A null or zero id is logged and skips the cleanup.
                Long mid = message.getId();

                if (mid != null && mid != 0) {

                    // InstantiationException from obtaining the data manager is the only exception
                    // this cleanup block catches.
                    SekurDataDTO data = SekurDataManager.Companion.obtain().obtain();

                    if (data != null) {

                        FileShareEntity share = data.getShares().getByMessageId(mid);

                        if (share != null) {

                            // A file that is missing or already gone is skipped, and a failed
                            // delete is only logged as a warning.
                            File file = share.file;

                            if (file != null && file.exists()) {

                                if (file.delete()) {

                                    Console.debug("%s File has been removed: %s",
                                            "Share upload :: ",
                                            file.getAbsolutePath());

                                } else {

                                    Console.warning("%s File has NOT been removed: %s",
                                            "Share upload :: ",
                                            file.getAbsolutePath());
                                }
                            }
                        }
                    }

                } else {

                    Console.error("Invalid message ID");
                }

            } catch (InstantiationException e) {

                Console.error(e);
            }

            if (uploaded) {

                Console.log("%s SUCCESS", "Share upload :: ");

            } else {

                Console.error("%s FAILURE", "Share upload :: ");
            }

            callback.onMessageSent(message, uploaded);
        });
    }

    /**
     * Holds the intent extra key under which executeAction reads its payload and initCore writes
     * the registration credentials.
     */
    public interface Params {

        String PAYLOAD = "PAYLOAD";
    }
}
