package ch.dalnelin.privatalk;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.feature.chat.MessageListAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A chat longer than one page (100) opens on its newest page; scrolling to the top fetches the older ones. */
public class MessagePagingTest extends StandInTest {

    @Test
    public void olderPageFetchedOnScrollToTop() throws Exception {

        long chatId = SipTest.firstKey(LaunchApp.api("bob", "chats", "list"));
        List<String> all = new ArrayList<>(List.of("Hello Bob", "Hi Alice, all well?"));
        for (int i = 1; i <= 110; i++) {
            all.add(String.format("Page %03d", i));
            LaunchApp.api("bob", "messages", "new", "chatid", chatId, "message", all.get(all.size() - 1), "deviceid", "bob-device");
        }

        LaunchApp.api("alice", "sip", "fetch"); // notices dropped while alice was away: the texts come by paging only
        MessageListActivity screen = MessageListTest.openChatAsAlice(String.valueOf(chatId));
        RecyclerView list = screen.findViewById(R.id.activity_message_list_collection_view);
        LaunchApp.waitFor("newest page", () -> MessageReceiveTest.shows(list, "Page 110") && held(list).contains("Page 011"));
        assertFalse(held(list).toString(), held(list).contains("Page 010") || held(list).contains("Hello Bob"));

        // A user's fling binds the rows on the way up; binding the row 10 or 30 from the end asks for the older page
        LaunchApp.waitFor("older page fetched", () -> {
            list.scrollBy(0, -list.getHeight());
            return MessageReceiveTest.shows(list, "Hello Bob");
        });
        assertEquals(all, held(list));
    }

    /** The texts the list's adapter holds, top to bottom. */
    private static List<String> held(RecyclerView list) {

        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MessageEntity m = adapter.getItem(i);
            out.add(m == null ? null : m.getText());
        }
        return out;
    }
}
