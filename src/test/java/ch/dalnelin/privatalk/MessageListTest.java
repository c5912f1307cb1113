/*
 * Tests messaging through the UI and checks two message entity rules without the UI.
 * listSendAndDelete picks a chat from bob's list, opens it as alice, sends and deletes a message
 * through the screen, and confirms each change by reading the server as bob through asBob. The
 * entity tests build MessageEntity and ChatEntity from Gson LinkedTreeMaps and check equality for
 * a message that has no id. openChatAsAlice needs Home or onboarding to be reached before the
 * Navigator intent is built and started.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.navigation.Navigator;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageListTest extends StandInTest {

    @Test
    public void listSendAndDelete() throws Exception {

        // With "result" removed, the remaining keys are used as chat ids, and the first one in the
        // response's order is taken.
        String chatId = asBob("chats", "list").keySet().iterator().next();
        MessageListActivity screen = openChatAsAlice(chatId);

        RecyclerView list = screen.findViewById(R.id.activity_message_list_collection_view);
        List<String> shown = texts(list);
        // Both messages must be in the chat before alice sends anything, so the list has to show
        // them.
        assertTrue(shown.toString(), shown.contains("Hello Bob") && shown.contains("Hi Alice, all well?"));

        ((EditText) screen.findViewById(R.id.activity_message_list_text)).setText("Lunch at noon?");
        screen.findViewById(R.id.activity_message_list_send).performClick();
        // follow gives the send request time to reach the server before bob reads the chat back.
        LaunchApp.follow(screen, 5_000);
        assertTrue(asBob("messages", "list", "chatid", chatId).toString().contains("Lunch at noon?"));

        // Delete alice's first message: long press, options dialog, delete, confirm
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row whose texts contain "Hello Bob" gets a long press, which opens the message
            // options dialog.
            if (texts(list.getChildAt(i)).contains("Hello Bob")) list.getChildAt(i).performLongClick();
        }
        LaunchApp.follow(screen, 3_000);
        // The options dialog is taken to be the most recent dialog, so nothing else may open one
        // between the long press and this click.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_message_options_delete).performClick();
        LaunchApp.follow(screen, 1_000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LaunchApp.follow(screen, 5_000);

        // The first entry of bob's message list is taken as the message just deleted, and the
        // server marks it with deleted 1.
        JsonObject first = asBob("messages", "list", "chatid", chatId).entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals(1, first.get("deleted").getAsInt());
    }

    /** A message (and a chat) read back from its Gson tree map keeps its dates, held as Gson's date text or as milliseconds. */
    @Test
    @SuppressWarnings("unchecked")
    public void entityFromTreeMapKeepsItsDates() {

        MessageEntity stored = new MessageEntity();
        stored.setText("Lunch at noon?");
        // Both dates are whole seconds (1_700_000_000_000 ms and 60 s later), so a date text that
        // drops milliseconds still compares equal.
        stored.dateCreated = new Date(1_700_000_000_000L);
        stored.setDateRead(new Date(1_700_000_060_000L));
        // By default Gson writes a Date as text, so this map holds the dates as strings.
        LinkedTreeMap<String, Object> map = new Gson().fromJson(new Gson().toJson(stored), LinkedTreeMap.class);

        MessageEntity read = new MessageEntity(map);
        assertEquals(stored.dateCreated, read.dateCreated);
        assertEquals(stored.getDateRead(), read.getDateRead());

        // A number parsed into a tree map is a Double; this covers a dateRead held as
        // milliseconds, 120 s after creation.
        map.put("dateRead", 1_700_000_120_000d);
        assertEquals(new Date(1_700_000_120_000L), new MessageEntity(map).getDateRead());

        // A chat read back from its tree map keeps its date the same way.
        ChatEntity chat = new ChatEntity();
        chat.dateCreated = stored.dateCreated;
        assertEquals(stored.dateCreated, new ChatEntity(new Gson().fromJson(new Gson().toJson(chat), LinkedTreeMap.class)).dateCreated);
    }

    /** A message without an id equals its stored copy with the same text, so a hash set holding the copy finds it. */
    @Test
    public void messageWithoutIdIsFoundAsItsStoredCopy() {

        MessageEntity pending = new MessageEntity();
        pending.setId(null);
        pending.setText("Lunch at noon?");
        MessageEntity stored = new MessageEntity();
        stored.setId(42L);
        stored.setText("Lunch at noon?");

        // HashSet.contains uses hashCode and then equals, so this passes only if both ignore the
        // differing ids (null versus 42) and match on the text.
        assertTrue(new HashSet<>(List.of(stored)).contains(pending));
    }

    /** Logs alice in, waits for Onboarding/Home, then opens the chat with the intent the app's Navigator builds. */
    static MessageListActivity openChatAsAlice(String chatId) throws Exception {

        Activity home = LaunchApp.logIn("alice", "alice-pass");
        // Up to ten follows of 3 s each give the login time to reach Home or onboarding.
        for (int i = 0; i < 10 && !(home instanceof HomeActivity || home instanceof OnBoardingActivity); i++) home = LaunchApp.follow(home, 3_000);

        Navigator.startMessagingActivity(home, Long.parseLong(chatId));
        // Under Robolectric, Navigator's call only queues the intent, and LaunchApp.start builds
        // and shows the activity from it.
        Activity screen = LaunchApp.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        LaunchApp.follow(screen, 5_000);
        return (MessageListActivity) screen;
    }

    /** Bob's view through the stand-in's HTTP API, without its "result" entry. */
    static JsonObject asBob(String function, String action, Object... pairs) throws Exception {

        JsonObject o = LaunchApp.api("bob", function, action, pairs);
        // The "result" entry is removed so that callers iterating the object see only data
        // entries.
        o.remove("result");
        return o;
    }

    static List<String> texts(View v) {

        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Texts are collected depth first, with a view's own text before its children's.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
