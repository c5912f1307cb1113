/*
 * Tests adding a member to an existing chat and removing one, with alice as the owner. setUp makes
 * alice and carol contacts and takes alice's first chat key other than result. One test extends
 * the chat from the chat-list sheet, checks the server's participants, then removes carol on the
 * details screen. The other has carol join, removes her, and checks that a reload of the details,
 * caused by bob deleting a message, does not bring her back. sips reads the participant string
 * from the server after each step.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.ChatDetailsActivity;
import ch.dalnelin.privatalk.activity.ExtendChatActivity;
import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExtendChatTest extends StandInTest {

    private String chatId;

    /** alice and carol become contacts; chatId is the seeded alice–bob chat. */
    @Before
    public void setUp() throws Exception {

        ChatDetailsTest.aliceAndCarolAreContacts();
        // The list's keys are chat ids apart from result; get() throws if alice has no chat.
        chatId = LaunchApp.api("alice", "chats", "list").keySet().stream().filter(k -> !k.equals("result")).findFirst().get();
    }

    @Test
    public void ownerAddsContactThenRemovesItInDetails() throws Exception {

        HomeActivity home = LaunchApp.home("alice");
        ChatListTest.fromSheet(HomeTest.chatRow(home, "Bob Brandt"), R.id.fragment_chat_list_bottom_sheet_chat_extend_btn);
        Activity extend = LaunchApp.follow(home, 10_000);
        assertTrue(extend.getClass().getName(), extend instanceof ExtendChatActivity);

        RecyclerView contacts = extend.findViewById(R.id.contactList);
        // The screen enables selection one second after it opened: let the looper's clock run.
        LaunchApp.waitFor("Carol selectable", () -> {
            // Each poll advances the paused looper clock by 100 ms, so the one-second delay runs
            // out within the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ChatDetailsTest.row(contacts, "Carol") != null;
        });
        ChatDetailsTest.row(contacts, "Carol").performClick();
        shadowOf(extend).clickMenuItem(R.id.action_multi_chat);
        // The server reports the participants as one comma-joined string, compared here in exactly
        // this order.
        LaunchApp.waitFor("carol added", () -> sips().equals("bob.pt,carol.pt"));
        // After a successful add the extend screen must finish on its own, before the same chat
        // row is used again from home.
        LaunchApp.waitFor("extend screen closed", extend::isFinishing);

        ChatListTest.fromSheet(HomeTest.chatRow(home, "Bob Brandt"), R.id.fragment_chat_list_bottom_sheet_chat_open_btn);
        Activity details = LaunchApp.follow(home, 15_000);
        assertTrue(details.getClass().getName(), details instanceof ChatDetailsActivity);

        RecyclerView participants = details.findViewById(R.id.recycler_view);
        LaunchApp.waitFor("participants", () -> participant(participants, "Bob") != null && participant(participants, "Carol") != null);
        removeCarol(participants);
    }

    @Test
    public void removedMemberStaysGoneWhenTheDetailsReload() throws Exception {

        ChatDetailsTest.carolJoins(chatId);
        HomeActivity home = LaunchApp.home("alice");
        // Details are opened only after a registration broadcast reporting Ok has been seen.
        LaunchApp.waitFor("registration", () -> SipTest.broadcast(Const.BROADCAST_REGISTRATION, "Ok") != null);
        Activity details = ChatDetailsTest.openDetails(home, chatId);

        RecyclerView participants = details.findViewById(R.id.recycler_view);
        LaunchApp.waitFor("participants", () -> participant(participants, "Bob") != null && participant(participants, "Carol") != null);
        // The count is taken while carol is still listed; after the reload it must be exactly one
        // less.
        int shown = participants.getAdapter().getItemCount();
        removeCarol(participants);

        // bob deletes his message; the notice reloads the chat details, which must not bring carol back
        JsonObject bobs = LaunchApp.api("bob", "messages", "list", "chatid", chatId);
        // Finds bob's message by its text among the object entries; get() throws if it is missing.
        String hi = bobs.keySet().stream().filter(k -> bobs.get(k).isJsonObject()
                && "Hi Alice, all well?".equals(bobs.getAsJsonObject(k).get("message").getAsString())).findFirst().get();
        LaunchApp.api("bob", "messages", "delete", "chatid", chatId, "messageid", hi, "deviceid", "bob-device");
        TextView last = details.findViewById(R.id.text_view_last_message);
        // The last-message text moving away from the deleted message shows the details were
        // reloaded.
        LaunchApp.waitFor("details reloaded", () -> !"Hi Alice, all well?".contentEquals(last.getText()));
        LaunchApp.follow(details, 3_000);
        assertEquals(shown - 1, participants.getAdapter().getItemCount());
    }

    /** The owner removes carol through her row's sheet. */
    private void removeCarol(RecyclerView participants) throws Exception {

        // The long press goes to the row's inner layout, the view that participant returns.
        participant(participants, "Carol").performLongClick();
        LaunchApp.waitFor("participant sheet", () -> ChatListTest.sheetButton(R.id.text_view_remove) != null);
        ChatListTest.sheetButton(R.id.text_view_remove).performClick();
        // Only bob.pt may remain on the server once carol is removed.
        LaunchApp.waitFor("carol removed", () -> sips().equals("bob.pt"));
    }

    /** The row layout of the shown participant with the given name; the owner acts on it by a long press. */
    private static View participant(RecyclerView list, String name) {

        // Returns the inner layout of the first attached row that shows the name, or null; rows
        // out of view are not checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatDetailsTest.shows(list.getChildAt(i), name)) return list.getChildAt(i).findViewById(R.id.layout);
        }
        return null;
    }

    private String sips() throws Exception {

        // The chat's participants as the server reports them to alice, as one comma-joined string.
        return LaunchApp.api("alice", "chats", "details", "id", chatId).get("sips").getAsString();
    }
}
