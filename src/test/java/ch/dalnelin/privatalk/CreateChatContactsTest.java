/*
 * Checks the contacts route of chat creation end to end. alice picks the first listed contact and
 * creates the chat from the menu, and the opened message list must carry a chat id that the server
 * knows, with bob as its only participant.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.CreateChatActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateChatContactsTest extends StandInTest {

    @Test
    public void contactsRouteCreatesChatAndOpensIt() throws Exception {

        Activity create = CreateChatTest.route(R.id.create_chat_inviter_btn);
        assertTrue(create.getClass().getName(), create instanceof CreateChatActivity);

        RecyclerView list = create.findViewById(R.id.contactList);
        // Both counts are needed: the adapter can hold items before any row is laid out, and the
        // click needs an attached child view.
        LaunchApp.waitFor("contacts shown", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        // clickable descends to the first view that has a click listener, since the row's root
        // view may not have one.
        CreateChatTest.clickable(list.getChildAt(0)).performClick();
        shadowOf(create).clickMenuItem(R.id.action_create_chat);

        Activity opened = LaunchApp.follow(create, 15_000);
        assertTrue(opened.getClass().getName(), opened instanceof MessageListActivity);
        Object id = opened.getIntent().getSerializableExtra(Const.CHAT_ID);
        JsonObject chat = LaunchApp.api("alice", "chats", "details", "id", id);
        assertEquals("bob.pt", chat.get("sips").getAsString());
        // The seeded alice–bob chat has a last message, so its absence shows this is the newly
        // created chat.
        assertFalse("the new chat, not the seeded one", chat.has("lastmessage"));
    }
}
