/*
 * Drives the chat screen as alice through two sending problems and checks each message against
 * bob's copy on the server. With the default network marked inactive, a sent text waits in the
 * screen's queue view and does not reach bob. Once the network is active again, the text goes out,
 * the queue hides and the text shows in the chat list. Bob then blocks alice, so the next send is
 * refused and its row gets a failed mark. After bob unblocks her, tapping that mark sends it
 * again. Both phases use the same screen, and the second one runs with the network already
 * restored.
 */
package ch.dalnelin.privatalk;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.message.MessageListActivity;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A text sent while offline waits in the screen's queue and goes out when the network returns; a refused one is sent again. */
public class MessageOfflineQueueTest extends StandInTest {

    @Test
    public void queuedOfflineThenRetriedAfterRefusal() throws Exception {

        // The first key of bob's chat list is the chat that both users share. It is opened as
        // alice and queried as bob.
        long chatId = SipTest.firstKey(LaunchApp.api("bob", "chats", "list"));
        MessageListActivity screen = MessageListTest.openChatAsAlice(String.valueOf(chatId));
        View queue = screen.findViewById(R.id.activity_message_list_queue);
        ConnectivityManager network = screen.getSystemService(ConnectivityManager.class);

        // The network goes down before the text is typed and sent, so the send finds no active
        // default network.
        shadowOf(network).setDefaultNetworkActive(false);
        ((EditText) screen.findViewById(R.id.activity_message_list_text)).setText("Sent from the tunnel");
        screen.findViewById(R.id.activity_message_list_send).performClick();
        // The queue must both be visible and hold the text, so a queue that shows while still
        // empty does not pass.
        LaunchApp.waitFor("queued", () -> queue.getVisibility() == View.VISIBLE
                && MessageListTest.texts(queue).contains("Sent from the tunnel"));
        // The screen gets three more seconds (3_000 ms) before bob's list is checked, so a missing
        // text means it was held back rather than just slow to arrive.
        LaunchApp.follow(screen, 3_000);
        assertFalse(bobsMessages(chatId).contains("Sent from the tunnel"));

        // Restoring the network is the only change made here, so the send that follows comes from
        // the queue itself.
        shadowOf(network).setDefaultNetworkActive(true);
        LaunchApp.waitFor("sent when online", () -> bobsMessages(chatId).contains("Sent from the tunnel"));
        LaunchApp.waitFor("queue emptied", () -> queue.getVisibility() == View.GONE);
        LaunchApp.waitFor("shown as sent", () -> MessageReceiveTest.shows(screen.findViewById(R.id.activity_message_list_collection_view),
                "Sent from the tunnel"));

        // A send the server refuses (bob has blocked alice) is marked failed; tapping its mark sends it again
        long bobsLink = SipTest.firstKey(LaunchApp.api("bob", "contacts", "list"));
        LaunchApp.api("bob", "contacts", "block", "id", bobsLink, "deviceid", "bob-device");
        ((EditText) screen.findViewById(R.id.activity_message_list_text)).setText("Second try");
        screen.findViewById(R.id.activity_message_list_send).performClick();
        RecyclerView list = screen.findViewById(R.id.activity_message_list_collection_view);
        // The row can show before the server's refusal comes back, so the wait also needs a
        // visible failed mark on that row.
        LaunchApp.waitFor("marked failed", () -> MessageReceiveTest.shows(list, "Second try") && failedMark(list, "Second try") != null);
        // Bob unblocks alice before the mark is tapped, so the resend goes to a link that is no
        // longer blocked.
        LaunchApp.api("bob", "contacts", "unblock", "id", bobsLink, "deviceid", "bob-device");
        failedMark(list, "Second try").performClick();
        LaunchApp.waitFor("sent again", () -> bobsMessages(chatId).contains("Second try"));
    }

    /**
     * Scans only the rows that are laid out. It returns the failed image of the first row that
     * contains the text and shows the mark, and null otherwise, which the wait above treats as not
     * yet failed.
     */
    private static View failedMark(RecyclerView list, String text) {

        for (int i = 0; i < list.getChildCount(); i++) {
            View mark = list.getChildAt(i).findViewById(R.id.failedImage);
            if (MessageListTest.texts(list.getChildAt(i)).contains(text) && mark != null && mark.getVisibility() == View.VISIBLE) return mark;
        }
        return null;
    }

    private static String bobsMessages(long chatId) throws Exception {

        // The whole JSON reply becomes one string, so callers check for a substring anywhere in
        // bob's message list.
        return LaunchApp.api("bob", "messages", "list", "chatid", chatId).toString();
    }
}
