package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import ch.dalnelin.privatalk.activity.ShareActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.share.ShareItem;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text or a file shared into the app (ACTION_SEND) goes to the picked contact or chat: text into its input, a file sent. */
public class ShareTest extends StandInTest {

    @Test
    public void sharedTextOrFileReachesThePickedContactOrChat() throws Exception {

        LaunchApp.home("alice");

        // Text shared to a contact: a chat with bob is created and opens with the text in its input
        Activity chat = shareToFirst(R.id.share_item_contacts, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://example.org"));
        assertEquals("see https://example.org",
                ((EditText) chat.findViewById(R.id.activity_message_list_text)).getText().toString());

        // A file shared to a chat is sent as soon as the chat opens
        Uri doc = Uri.parse("content://ch.dalnelin.test.documents/notes.txt");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(doc,
                new ByteArrayInputStream("notes".getBytes(StandardCharsets.UTF_8)));
        long chatId = shareToFirst(R.id.share_item_chats, new Intent(Intent.ACTION_SEND).setType("text/markdown").putExtra(Intent.EXTRA_STREAM, doc))
                .getIntent().getLongExtra(Const.CHAT_ID, 0);
        LaunchApp.waitFor("the shared file in the chat", () -> LaunchApp.api("bob", "messages", "list", "chatid", chatId)
                .toString().contains("notes.txt"));
    }

    /** A tab's listener runs before the tap selects the tab; contacts read from the cache in between still show. */
    @Test
    public void contactsLoadedBeforeTheirTabIsSelectedShow() throws Exception {

        LaunchApp.home("alice");
        ShareActivity share = (ShareActivity) LaunchApp.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hi").setClass(RuntimeEnvironment.getApplication(), ShareActivity.class));
        MenuItem contacts = ((BottomNavigationView) share.findViewById(R.id.share_bottom_navigation)).getMenu()
                .findItem(R.id.share_item_contacts);
        share.onNavigationItemSelected(contacts);
        Thread.sleep(2_000);
        contacts.setChecked(true);
        ListView targets = share.findViewById(R.id.shareToItems);
        LaunchApp.waitFor("contacts offered to share to", () -> targets.getChildCount() > 0
                && ((ShareItem) targets.getAdapter().getItem(0)).isContact());
    }

    private static Activity shareToFirst(int tab, Intent send) throws Exception {

        Activity share = LaunchApp.start(send.setClass(RuntimeEnvironment.getApplication(), ShareActivity.class));
        share.findViewById(tab).performClick();
        ListView targets = share.findViewById(R.id.shareToItems);
        LaunchApp.waitFor("a target offered to share to", () -> targets.getChildCount() > 0
                && ((ShareItem) targets.getAdapter().getItem(0)).isContact() == (tab == R.id.share_item_contacts));
        targets.getChildAt(0).performClick();

        Activity chat = LaunchApp.follow(share, 15_000);
        assertTrue(chat.getClass().getName(), chat instanceof MessageListActivity);
        return chat;
    }
}
