/*
 * Robolectric test of alice's chat list across three steps: a new chat with a message, the sort
 * menu, and a draft preview. carol starts a chat with alice and posts to it, which puts that chat
 * first when rows are sorted by latest message. Sorting by id orders the rows and names them by
 * username. A message typed in the chat screen and left when that screen is destroyed then shows
 * as the row's preview after Refresh.
 */
package ch.dalnelin.privatalk;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static ch.dalnelin.privatalk.LaunchApp.api;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** carol's new chat shows up with its first message; the sort menu reorders the rows; after Refresh, a draft left in a chat is its row's preview. */
public class ChatListSortDraftTest extends StandInTest {

    @Test
    public void newChatSortAndDraftPreview() throws Exception {

        ChatDetailsTest.aliceAndCarolAreContacts();
        HomeActivity home = LaunchApp.home("alice");
        RecyclerView list = home.findViewById(R.id.fragment_chat_list_collection_view);
        // At the start alice has only the seeded chat with bob.
        waitFor("bob's chat", () -> names(list).equals(List.of("Bob Brandt")));

        JsonObject links = api("carol", "contacts", "list");
        String alice = links.keySet().stream().filter(k -> links.get(k).isJsonObject()
                && "alice".equals(links.getAsJsonObject(k).get("username").getAsString())).findFirst().get();
        long chat = api("carol", "chats", "new", "contactids", alice).get("id").getAsLong();
        // The new message makes carol's chat the most recent one, so it should sort above bob's.
        api("carol", "messages", "new", "chatid", chat, "message", "Hi from Carol", "deviceid", "carol-device");

        waitFor("latest message first", () -> names(list).equals(List.of("Carol Costa", "Bob Brandt")));
        // By user id: the smallest username among each chat's contacts (the new chat's too), rows named by username.
        shadowOf(home).clickMenuItem(R.id.chat_list_menu_sorting_id);
        waitFor("by username, shown as names", () -> names(list).equals(List.of("bob", "carol")));
        shadowOf(home).clickMenuItem(R.id.chat_list_menu_sorting_time);
        waitFor("latest message first again", () -> names(list).equals(List.of("Carol Costa", "Bob Brandt")));

        // Clicking the row only records a start. The chat screen is then built by hand from the
        // recorded intent (HomeTest.started) and brought up to visible.
        HomeTest.chatRow(home, "Carol Costa").findViewById(R.id.item_main_layout).performClick();
        ActivityController<MessageListActivity> screen = Robolectric.buildActivity(MessageListActivity.class,
                HomeTest.started(MessageListActivity.class)).setup().visible();
        LaunchApp.follow(screen.get(), 3_000);
        ((TextView) screen.get().findViewById(R.id.activity_message_list_text)).setText("See you at noon");
        // The typed text is never sent. Pause, stop and destroy end the screen, and the draft must
        // outlast that teardown.
        screen.pause().stop().destroy();
        shadowOf(home).clickMenuItem(R.id.action_chat_list_refresh);
        // bob's row must keep its last message, so only the chat with a draft shows the "Draft: "
        // prefix.
        waitFor("draft on carol's row", () -> preview(HomeTest.chatRow(home, "Carol Costa")).equals("Draft: See you at noon")
                && preview(HomeTest.chatRow(home, "Bob Brandt")).equals("Hi Alice, all well?"));
    }

    private static String preview(View row) {

        return ((TextView) row.findViewById(R.id.last_message_text_view)).getText().toString();
    }

    /** The names on the shown rows, top to bottom. */
    private static List<String> names(RecyclerView list) {

        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts only when visible with nonzero height, the same test as
            // ChatAliasSearchTest.shown, so rows hidden by the list don't appear in the names.
            if (row.getVisibility() == View.VISIBLE && row.getLayoutParams().height != 0) {
                names.add(((TextView) row.findViewById(R.id.contact_name_text_view)).getText().toString());
            }
        }
        return names;
    }
}
