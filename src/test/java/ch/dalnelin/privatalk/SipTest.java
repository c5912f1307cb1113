package ch.dalnelin.privatalk;

import android.content.Intent;
import android.os.Looper;

import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.contact.Contact;
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.data.storage.entities.Messages;
import ch.dalnelin.privatalk.commons.sip.core.implementation.SIPManagerProvider;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SipTest extends StandInTest {

    /** Registration is broadcast, bob's message is stored in alice's chat, alice's typing reaches bob. */
    @Test
    public void registersReceivesAndSendsComposing() throws Exception {

        LaunchApp.logIn("alice", "alice-pass");
        // Registration counts only when a registration broadcast carries the payload Ok.
        await(() -> broadcast(Const.BROADCAST_REGISTRATION, "Ok") != null, "registration Ok broadcast");

        // Bob's access token comes from his own login and is passed with each call, so RequestData
        // is left untouched.
        String bob = post(null, "login", null, "username", "bob", "password", "bob-pass").get("access").getAsString();
        long chatId = firstKey(post(bob, "chats", "list"));
        post(bob, "messages", "new", "chatid", chatId, "message", "Hello from Bob", "deviceid", "bob-device");
        await(() -> stored(chatId, "Hello from Bob") != null, "bob's message in alice's chat");

        Contact party = new Contact();
        party.setSip("bob.pt");
        // Sends alice's composing=true notice for this chat, naming only bob's SIP address as the
        // other party.
        SIPManagerProvider.INSTANCE.getSIPManager().sendComposingNotification("alice-device", chatId,
                Collections.singletonList(party), true);
        await(() -> {
            for (JsonElement m : post(null, "sip", "fetch", "sip", "bob.pt").getAsJsonArray("messages")) {
                JsonObject h = m.getAsJsonObject().getAsJsonObject("headers");
                if (h.has("X-PT-IsComposing")) return "true".equals(h.get("X-PT-IsComposing").getAsString())
                        && String.valueOf(chatId).equals(h.get("X-PT-ChatId").getAsString());
            }
            // No composing message yet, so await tries again.
            return false;
        }, "composing notification in bob's queue");
    }

    /** A chat's cached messages are cleared by chat id, as before the server's list replaces them. */
    @Test
    public void receivedMessageLeavesCacheWhenChatMessagesAreDeleted() throws Exception {

        LaunchApp.home("alice");
        String bob = post(null, "login", null, "username", "bob", "password", "bob-pass").get("access").getAsString();
        long chatId = firstKey(post(bob, "chats", "list"));
        post(bob, "messages", "new", "chatid", chatId, "message", "Hello from Bob", "deviceid", "bob-device");
        await(() -> stored(chatId, "Hello from Bob") != null, "bob's message in alice's chat");
        long messageId = stored(chatId, "Hello from Bob").getId();

        // Clears this chat's messages from alice's local store, then polls the cache until the
        // message id is gone.
        SekurDataManager.Companion.obtain().deleteMessages(chatId, false);
        await(() -> MessagesManager.Companion.obtain(chatId).obtain().getById(messageId) == null, "bob's message gone from alice's cache");
        assertNull(stored(chatId, "Hello from Bob"));
    }

    static void awaitBroadcast(String action) throws Exception {

        await(() -> broadcast(action, null) != null, action);
    }

    static MessageEntity stored(long chatId, String text) throws Exception {

        Messages messages = MessagesManager.Companion.obtain(chatId).obtain();
        // A missing store or queue counts as nothing stored.
        LinkedBlockingQueue<MessageEntity> queue = messages == null ? null : messages.getByChatId(chatId);
        // Returns the first message with exactly this text, so a repeated text matches the earlier
        // message.
        if (queue != null) for (MessageEntity m : queue) if (text.equals(m.getText())) return m;
        return null;
    }

    static Intent broadcast(String action, String payload) {

        for (Intent i : broadcasts()) {
            // A null payload matches any broadcast of the action, and otherwise the
            // BROADCAST_PAYLOAD extra must be equal; the first match in send order is returned.
            if (i != null && action.equals(i.getAction()) && (payload == null || payload.equals(i.getStringExtra(Const.BROADCAST_PAYLOAD)))) return i;
        }
        return null;
    }

    /** A copy of the broadcasts sent so far; the app's threads add to the live list while a test reads it. */
    static Intent[] broadcasts() {

        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0]);
    }

    static void await(Callable<Boolean> condition, String what) throws Exception {

        // Allows 20 seconds. A condition that is already true returns without idling. Otherwise
        // each round runs the main looper's pending work and sleeps 100 ms, and the assertion
        // fails once the deadline has passed with the condition still false.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    static long firstKey(JsonObject keyed) {

        // List answers are objects keyed by id next to a result entry, and the first other key in
        // the answer's order is parsed, so {result, 42} gives 42. An answer with no other key
        // fails the test.
        for (Map.Entry<String, JsonElement> e : keyed.entrySet()) if (!e.getKey().equals("result")) return Long.parseLong(e.getKey());
        throw new AssertionError("empty list " + keyed);
    }

    /** One call to the REST stand-in as another account: POST / with function, action, access and the given pairs. */
    static JsonObject post(String access, String function, String action, Object... pairs) throws Exception {

        JsonObject body = new JsonObject();
        body.addProperty("function", function);
        if (action != null) body.addProperty("action", action);
        if (access != null) body.addProperty("access", access);
        // The pairs alternate name and value, and every value is sent as its String.valueOf, so
        // numbers travel as JSON strings.
        for (int i = 0; i < pairs.length; i += 2) body.addProperty((String) pairs[i], String.valueOf(pairs[i + 1]));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test with function/action in its message before the
        // body is read.
        assertEquals(function + "/" + action, 200, c.getResponseCode());
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
