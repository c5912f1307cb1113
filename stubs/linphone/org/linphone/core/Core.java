// Stand-in for the linphone SDK's Core: registers and relays SIP MESSAGEs through the REST stand-in.
package org.linphone.core;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class Core {

    public enum LogCollectionUploadState {
    }

    private static final String TAG = "LinphoneStandIn";
    private static final long POLL_INTERVAL_MS = 500;
    private static final long REGISTER_RETRY_MS = 5000;

    private final Context context;
    private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final Map<String, ChatRoom> chatRooms = new HashMap<>();
    private final ConcurrentLinkedQueue<ChatMessage> outbox = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean iterating = new AtomicBoolean();

    private ProxyConfig defaultProxyConfig;
    private PresenceModel presenceModel = new PresenceModel();
    private Transports transports = new Transports();
    private String rootCa;
    private MediaEncryption mediaEncryption;
    private boolean mediaEncryptionMandatory;
    private boolean adaptiveRateControl;
    private AVPFMode avpfMode;
    private String ring;
    private String ringback;
    private boolean ringDuringIncomingEarlyMedia;
    private String ringerDevice;
    private String remoteRingbackTone;

    private String relayUrl;
    private Boolean reachable;
    private long lastPoll;

    Core(Context context) {

        this.context = context != null ? context.getApplicationContext() : null;
    }

    public void addListener(CoreListener listener) {

        if (listener != null) {

            listeners.add(listener);
        }
    }

    public void start() {

        // Reports On at once, on the calling thread, with no Startup state before it as the SDK's
        // Core reports.
        for (CoreListener listener : listeners) {

            listener.onGlobalStateChanged(this, GlobalState.On, "Started");
        }
    }

    /**
     * Drives registration of the default proxy config, sends queued messages and, at most every
     * POLL_INTERVAL_MS, fetches the messages queued on the relay for the registered user.
     */
    public void iterate() {

        // Unlike the SDK's iterate, which does not wait on the network, this one makes blocking
        // HTTP calls on the calling thread (up to 5 s to connect and 10 s to read each); a call
        // made while another is still running returns at once.
        if (!iterating.compareAndSet(false, true)) {

            return;
        }

        try {

            ProxyConfig cfg;
            AuthInfo auth = null;

            synchronized (this) {

                cfg = defaultProxyConfig;

                if (cfg != null && cfg.identity() != null) {

                    for (AuthInfo info : authInfos) {

                        if (info.username != null
                                && info.username.equals(cfg.identity().getUsername())) {

                            auth = info;
                        }
                    }
                }
            }

            if (cfg == null || !cfg.registerEnabled() || cfg.identity() == null) {

                return;
            }

            String user = cfg.identity().getUsername();

            if (cfg.state != RegistrationState.Ok) {

                register(cfg, user, auth);

                return;
            }

            sendQueued(user);

            long now = System.currentTimeMillis();

            if (now - lastPoll >= POLL_INTERVAL_MS) {

                lastPoll = now;

                fetch(user);
            }

        } finally {

            iterating.set(false);
        }
    }

    private void register(ProxyConfig cfg, String user, AuthInfo auth) {

        if (cfg.state == RegistrationState.Failed && System.currentTimeMillis() < cfg.nextRegisterAt) {

            return;
        }

        setRegistrationState(cfg, RegistrationState.Progress, "Registration in progress");

        try {

            // Registration is a JSON POST to the relay with the password in plain text, where the
            // SDK sends a SIP REGISTER; with no matching AuthInfo the password is null and
            // JSONObject.put drops the key; a non-2xx answer sets nextRegisterAt to
            // Long.MAX_VALUE, so this code does not retry while the state stays Failed, whereas an
            // IOException or JSONException retries after 5000 ms.
            JSONObject body = request("register", user);

            body.put("password", auth != null ? auth.password : null);

            if (post(body) != null) {

                setRegistrationState(cfg, RegistrationState.Ok, "Registration successful");

            } else {

                cfg.nextRegisterAt = Long.MAX_VALUE;

                setRegistrationState(cfg, RegistrationState.Failed, "Forbidden");
            }

        } catch (IOException | JSONException e) {

            cfg.nextRegisterAt = System.currentTimeMillis() + REGISTER_RETRY_MS;

            setRegistrationState(cfg, RegistrationState.Failed, String.valueOf(e.getMessage()));
        }
    }

    private void setRegistrationState(ProxyConfig cfg, RegistrationState state, String message) {

        cfg.state = state;

        for (CoreListener listener : listeners) {

            listener.onRegistrationStateChanged(this, cfg, state, message);
        }
    }

    private void sendQueued(String user) {

        ChatMessage message;

        while ((message = outbox.peek()) != null) {

            try {

                JSONObject body = request("send", user);

                body.put("to", message.getToAddress().asUserHost());
                body.put("text", message.getText() != null ? message.getText() : JSONObject.NULL);
                body.put("headers", new JSONObject(message.headers));

                if (post(body) == null) {

                    Log.w(TAG, "Relay refused message " + message);
                }

                // A refused message is still dequeued and only logged, where the SDK reports it to
                // the message's listeners as NotDelivered; only an IOException or JSONException
                // keeps it and the rest queued for the next iterate.
                outbox.poll();

            } catch (IOException | JSONException e) {

                Log.w(TAG, "Sending failed, kept queued: " + e);

                return;
            }
        }
    }

    private void fetch(String user) {

        JSONArray messages;

        try {

            String response = post(request("fetch", user));

            if (response == null) {

                return;
            }

            messages = new JSONObject(response).optJSONArray("messages");

        } catch (IOException | JSONException e) {

            Log.w(TAG, "Fetching failed: " + e);

            return;
        }

        for (int i = 0; messages != null && i < messages.length(); i++) {

            JSONObject item = messages.optJSONObject(i);

            if (item == null) {

                continue;
            }

            Address from = Address.parse(item.optString("from", null));
            Address to = Address.parse(item.optString("to", null));
            String text = item.isNull("text") ? null : item.optString("text");
            ChatMessage message = new ChatMessage(from, to, text, false);
            JSONObject headers = item.optJSONObject("headers");

            if (headers != null) {

                for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {

                    String key = keys.next();

                    message.addCustomHeader(key, headers.isNull(key) ? null : headers.optString(key));
                }
            }

            ChatRoom room = from != null ? getChatRoomFromUri(from.asUserHost()) : null;

            for (CoreListener listener : listeners) {

                try {

                    listener.onMessageReceived(this, room, message);

                } catch (RuntimeException e) {

                    Log.e(TAG, "Listener failed on " + message, e);
                }
            }
        }
    }

    private static JSONObject request(String action, String user) throws JSONException {

        JSONObject body = new JSONObject();

        body.put("function", "sip");
        body.put("action", action);
        body.put("sip", user);

        return body;
    }

    /**
     * Returns the body of a 2xx answer, null for any other status; IOException when unreachable.
     */
    private String post(JSONObject body) throws IOException {

        HttpURLConnection connection = null;

        try {

            connection = (HttpURLConnection) new URL(new URL(relayUrl()), "/").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");

            try (OutputStream out = connection.getOutputStream()) {

                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = connection.getResponseCode();

            setReachable(true);

            if (code / 100 != 2) {

                return null;
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            try (InputStream in = connection.getInputStream()) {

                byte[] chunk = new byte[8192];

                for (int n; (n = in.read(chunk)) != -1; ) {

                    buffer.write(chunk, 0, n);
                }
            }

            return buffer.toString("UTF-8");

        } catch (IOException e) {

            setReachable(false);

            throw e;

        } finally {

            if (connection != null) {

                connection.disconnect();
            }
        }
    }

    private String relayUrl() throws IOException {

        if (relayUrl == null) {

            if (context == null) {

                throw new IOException("No context to read api_url from");
            }

            int id = context.getResources().getIdentifier("api_url", "string",
                    context.getPackageName());

            relayUrl = context.getString(id);
        }

        return relayUrl;
    }

    private void setReachable(boolean value) {

        if (reachable == null || reachable != value) {

            reachable = value;

            for (CoreListener listener : listeners) {

                listener.onNetworkReachable(this, value);
            }
        }
    }

    synchronized Address localAddress() {

        return defaultProxyConfig != null ? defaultProxyConfig.identity() : null;
    }

    void queue(ChatMessage message) {

        outbox.add(message);
    }

    public synchronized ChatRoom getChatRoomFromUri(String uri) {

        Address peer = Address.parse(uri);

        if (peer == null) {

            return null;
        }

        ChatRoom room = chatRooms.get(peer.asUserHost());

        if (room == null) {

            room = new ChatRoom(this, peer);

            chatRooms.put(peer.asUserHost(), room);
        }

        return room;
    }

    public synchronized PresenceModel getPresenceModel() {

        return presenceModel;
    }

    public synchronized void setPresenceModel(PresenceModel presenceModel) {

        this.presenceModel = presenceModel;
    }

    public synchronized Transports getTransports() {

        return transports;
    }

    public synchronized void setTransports(Transports transports) {

        this.transports = transports;
    }

    public ProxyConfig createProxyConfig() {

        return new ProxyConfig();
    }

    public synchronized void addProxyConfig(ProxyConfig config) {

        proxyConfigs.add(config);
    }

    public synchronized void setDefaultProxyConfig(ProxyConfig config) {

        defaultProxyConfig = config;
    }

    public synchronized void clearProxyConfig() {

        proxyConfigs.clear();

        defaultProxyConfig = null;
    }

    public synchronized void addAuthInfo(AuthInfo info) {

        authInfos.add(info);
    }

    public synchronized void clearAllAuthInfo() {

        authInfos.clear();
    }

    /**
     * This setter and those below only store their argument, which nothing in this Core reads,
     * where the SDK's Core applies them to TLS and calls.
     */
    public void setRootCa(String path) {

        rootCa = path;
    }

    public void setMediaEncryption(MediaEncryption encryption) {

        mediaEncryption = encryption;
    }

    public void setMediaEncryptionMandatory(boolean mandatory) {

        mediaEncryptionMandatory = mandatory;
    }

    public void enableAdaptiveRateControl(boolean enable) {

        adaptiveRateControl = enable;
    }

    public void setAvpfMode(AVPFMode mode) {

        avpfMode = mode;
    }

    public void setRing(String path) {

        ring = path;
    }

    public void setRingback(String path) {

        ringback = path;
    }

    public void setRingDuringIncomingEarlyMedia(boolean enable) {

        ringDuringIncomingEarlyMedia = enable;
    }

    public void setRingerDevice(String device) {

        ringerDevice = device;
    }

    public void setRemoteRingbackTone(String path) {

        remoteRingbackTone = path;
    }
}
