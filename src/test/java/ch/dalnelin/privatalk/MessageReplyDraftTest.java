/*
 * Opens bob's chat as alice from the intent the navigator starts, then copies and replies to bob's
 * message through the long-press options dialog. The screen is destroyed with the reply unsent and
 * rebuilt from the same intent, which must bring back the draft text and the quoted message.
 * Sending the restored reply must give bob's copy a quote field equal to the key of his original
 * message. A search for "alice" should then dim only the row that neither matches nor quotes a
 * match, judged by the rows' alpha. The helpers find rows by exactly matching visible text and
 * read bob's messages through the server API.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.navigation.Navigator;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Copy and reply to bob's message; the unsent reply is kept as a draft when alice leaves and comes back; search. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MessageReplyDraftTest extends StandInTest {

    @Test
    public void copyReplyDraftAndSearch() throws Exception {

        long chatId = SipTest.firstKey(LaunchApp.api("bob", "chats", "list"));
        // The key of bob's own entry for the message is the id the reply's quote is later compared
        // with.
        long bobs = Long.parseLong(bobsCopy(chatId, "Hi Alice, all well?").getKey());
        Activity home = LaunchApp.home("alice");
        Navigator.startMessagingActivity(home, chatId);
        // The started intent is captured instead of being run, so the same intent can build the
        // screen twice.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MessageListActivity> first = Robolectric.buildActivity(MessageListActivity.class, open).setup().visible();
        MessageListActivity screen = first.get();
        LaunchApp.follow(screen, 5_000);

        longPress(screen, "Hi Alice, all well?");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_message_options_copy).performClick();
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals("Hi Alice, all well?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(screen, "Hi Alice, all well?");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_message_options_reply).performClick();
        ((EditText) screen.findViewById(R.id.activity_message_list_text)).setText("All well, thanks");
        // Taking the first screen through pause, stop and destroy is what the draft must survive.
        // The rebuilt screen has only what was kept.
        first.pause().stop().destroy();

        MessageListActivity again = Robolectric.buildActivity(MessageListActivity.class, open).setup().visible().get();
        LaunchApp.follow(again, 3_000);
        // Three checks cover the draft's restored text, the reply bar being visible again and the
        // quoted text in it.
        assertEquals("All well, thanks", ((EditText) again.findViewById(R.id.activity_message_list_text)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.activity_message_list_reply_layout).getVisibility());
        assertEquals("Hi Alice, all well?", ((TextView) again.findViewById(R.id.activity_message_list_reply_text)).getText().toString());

        again.findViewById(R.id.activity_message_list_send).performClick();
        LaunchApp.waitFor("reply at bob", () -> bobsCopy(chatId, "All well, thanks") != null);
        // bobs holds the key of "Hi Alice, all well?", so a reply that lost its quote while kept
        // as a draft fails here.
        assertEquals(bobs, bobsCopy(chatId, "All well, thanks").getValue().getAsJsonObject().get("quote").getAsLong());

        LaunchApp.follow(again, 3_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the sent reply's row animations end

        // Search: rows matching the query, or quoting a message that does, stay bright; the others are dimmed
        shadowOf(again).clickMenuItem(R.id.action_search);
        ((SearchView) again.findViewById(R.id.activity_message_list_search)).setQuery("alice", false);
        // "Hello Bob" neither contains "alice" nor quotes a message that does, so it is the one
        // row expected to dim. The reply quotes a match and stays bright.
        RecyclerView list = again.findViewById(R.id.activity_message_list_collection_view);
        // Let the looper's clock run while waiting; on failure, say what the rows showed.
        String[] seen = {""};
        try {
            LaunchApp.waitFor("search applied", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                seen[0] = MessageListTest.texts(list) + " " + alpha(list, "Hello Bob") + " " + alpha(list, "Hi Alice, all well?") + " " + alpha(list, "All well, thanks");
                float dimmed = alpha(list, "Hello Bob");
                // dimmed >= 0 rules out the -1 that alpha returns for a row not shown. A missing
                // row therefore never counts as dimmed.
                return dimmed >= 0 && dimmed < 0.5f && alpha(list, "Hi Alice, all well?") > 0.9f && alpha(list, "All well, thanks") > 0.9f;
            });
        } catch (AssertionError e) {
            // The rethrow keeps the original failure as the cause and puts the last texts and
            // alphas into the message.
            throw new AssertionError(seen[0], e);
        }
    }

    /** The alpha of the shown row with this text; -1 when none is shown. */
    private static float alpha(RecyclerView list, String text) {

        View row = row(list, text);
        // -1 can never be a real alpha, which ranges from 0 to 1, so it safely marks a row that is
        // not shown.
        return row != null ? row.getAlpha() : -1f;
    }

    /**
     * Returns the first laid-out row that has a visible text view with exactly this text, or null.
     * longPress uses the result without a null check.
     */
    private static View row(RecyclerView list, String text) {

        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Whether a shown text view under v has this text; a hidden quote keeps the text it last showed. */
    private static boolean shown(View v, String text) {

        if (v.getVisibility() != View.VISIBLE) return false;
        // The text must match exactly, so a row that only contains the text inside a longer one is
        // not found.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shown(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void longPress(MessageListActivity screen, String text) throws Exception {

        row(screen.findViewById(R.id.activity_message_list_collection_view), text).performLongClick();
        // Two seconds of following the screen give the options dialog time to open before the
        // caller reads it.
        LaunchApp.follow(screen, 2_000);
    }

    /** Bob's copy of the message with this text, or null. */
    private static Map.Entry<String, JsonElement> bobsCopy(long chatId, String text) throws Exception {

        // Non-object values in bob's list are skipped, and only the message field is compared with
        // the text.
        for (Map.Entry<String, JsonElement> e : LaunchApp.api("bob", "messages", "list", "chatid", chatId).entrySet()) {
            if (e.getValue().isJsonObject() && text.equals(e.getValue().getAsJsonObject().get("message").getAsString())) return e;
        }
        return null;
    }
}
