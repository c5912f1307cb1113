/*
 * Opens the chat as alice and checks SIP traffic in both directions against the server API. A raw
 * SIP message from bob with an is-composing header shows the typing line, and a message bob sends
 * through the API appears in the list. The typing line then lapses as the main looper's clock is
 * pushed forward, and bob's copy of his message becomes read. Finally, alice typing one character
 * makes an is-composing notice reach bob's SIP fetch. The shows helper is shared with the other
 * message tests.
 */
package ch.dalnelin.privatalk;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.message.MessageListActivity;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** In the open chat, bob's typing and message arrive over SIP, alice's read receipt and typing reach bob. */
public class MessageReceiveTest extends StandInTest {

    @Test
    public void bobTypesAndWritesAliceReadsAndTypes() throws Exception {

        long chatId = SipTest.firstKey(LaunchApp.api("bob", "chats", "list"));
        MessageListActivity screen = MessageListTest.openChatAsAlice(String.valueOf(chatId));
        TextView typing = screen.findViewById(R.id.activity_message_list_typing);
        RecyclerView list = screen.findViewById(R.id.activity_message_list_collection_view);

        // The headers carry bob's device, the open chat's id and the composing flag. The chat id
        // must match the chat opened above for the notice to apply to this screen.
        LaunchApp.post(JsonParser.parseString("{function:sip,action:send,sip:'bob.pt',to:'sip:alice.pt@127.0.0.1',text:'<state>active</state>',"
                + "headers:{'X-PT-DeviceId':'bob-device','X-PT-ChatId':'" + chatId + "','X-PT-IsComposing':'true'}}").getAsJsonObject());
        LaunchApp.waitFor("bob typing shown", () -> typing.getVisibility() == View.VISIBLE && typing.getText().toString().contains("Bob"));

        long id = LaunchApp.api("bob", "messages", "new", "chatid", chatId, "message", "Are you there?", "deviceid", "bob-device")
                .get("messageid").getAsLong();
        LaunchApp.waitFor("bob's message shown", () -> shows(list, "Are you there?"));
        // Bob's typing notice lapses when no new one comes within two typing periods
        LaunchApp.waitFor("typing hidden", () -> {
            // Each poll moves the looper clock one second, so the two typing periods pass without
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return typing.getVisibility() != View.VISIBLE;
        });
        // Bob's message is looked up by the id the new-message call returned, and its isRead turns
        // true once alice's receipt arrives.
        LaunchApp.waitFor("read receipt at bob", () -> LaunchApp.api("bob", "messages", "list", "chatid", chatId)
                .getAsJsonObject(String.valueOf(id)).get("isRead").getAsBoolean());

        // Bob's pending SIP items are read once before alice types, so the wait below looks for
        // the composing header in what arrives afterwards.
        LaunchApp.api("bob", "sip", "fetch");
        ((EditText) screen.findViewById(R.id.activity_message_list_text)).setText("Y");
        LaunchApp.waitFor("alice typing at bob", () -> LaunchApp.api("bob", "sip", "fetch").toString().contains("X-PT-IsComposing"));
    }

    /** The list as laid out once the looper's clock has run a frame. */
    static boolean shows(RecyclerView list, String text) {

        // The 100 ms idle runs pending layout and animation frames before the texts are read.
        // Called inside a wait, each poll also moves the clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return MessageListTest.texts(list).contains(text);
    }
}
