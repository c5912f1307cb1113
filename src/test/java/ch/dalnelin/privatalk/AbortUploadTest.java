/*
 * Robolectric test: attaches a document in a chat, holds the server so the upload stays pending,
 * aborts it from the row's dialog, and checks that the row then shows the not-sent text and the
 * failure icon. A text sent afterwards must appear in the other participant's message list. All UI
 * checks poll through LaunchApp.waitFor.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.feature.chat.view_holder.OutgoingShareViewHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import standin.RestServer;

import static org.robolectric.Shadows.shadowOf;

/** An upload still in flight is aborted from its row (AbortUploadDialog), then marked not sent. */
public class AbortUploadTest extends StandInTest {

    @Test
    public void abortUploadInFlight() throws Exception {

        // Uses the first chat in the other participant's chat list.
        long chatId = SipTest.firstKey(LaunchApp.api("bob", "chats", "list"));
        MessageListActivity screen = MessageListTest.openChatAsAlice(String.valueOf(chatId));
        RecyclerView list = screen.findViewById(R.id.activity_message_list_collection_view);

        screen.findViewById(R.id.activity_message_list_attach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_message_activity_attach_file_document).performClick();
        // The document option starts an activity for result; the test answers it below with its
        // own URI.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Uri doc = Uri.parse("content://ch.dalnelin.test.documents/agenda.txt");
        // Reading the URI then yields the bytes of "agenda".
        shadowOf(screen.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("agenda".getBytes(StandardCharsets.UTF_8)));

        // The stand-in answers nothing while its state is held, so the upload stays in flight
        Field state = RestServer.class.getDeclaredField("state");
        // The field is private, so reflection opens it for use as a lock.
        state.setAccessible(true);
        // Every step that needs the upload still pending must stay inside this block; leaving it
        // lets the server reply.
        synchronized (state.get(server)) {
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
            // A row showing the name is not enough: it must be the outgoing share row.
            LaunchApp.waitFor("upload row", () -> MessageReceiveTest.shows(list, "agenda.txt") && shareRow(list) != null);
            // A long press on the file icon is what opens the abort dialog.
            shareRow(list).findViewById(R.id.fileImage).performLongClick();
            LaunchApp.waitFor("abort dialog", () -> abortButton() != null);
            abortButton().performClick();
            // All three must hold together: the name is still shown, the not-sent text is present,
            // and the failure icon is visible.
            LaunchApp.waitFor("upload aborted", () -> MessageReceiveTest.shows(list, "agenda.txt")
                    && MessageListTest.texts(shareRow(list)).contains(screen.getString(R.string.message_not_sent))
                    && shareRow(list).findViewById(R.id.failedImage).getVisibility() == View.VISIBLE);
        }

        // Nothing is uploading any more, so a text goes straight out instead of waiting behind the share
        ((EditText) screen.findViewById(R.id.activity_message_list_text)).setText("Sent after the abort");
        screen.findViewById(R.id.activity_message_list_send).performClick();
        LaunchApp.waitFor("text sent", () -> LaunchApp.api("bob", "messages", "list", "chatid", chatId).toString().contains("Sent after the abort"));
    }

    /**
     * Returns the first laid-out child whose holder is an OutgoingShareViewHolder, or null, which
     * the waitFor conditions tolerate.
     */
    private static View shareRow(RecyclerView list) {

        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof OutgoingShareViewHolder) return list.getChildAt(i);
        }
        return null;
    }

    private static View abortButton() {

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null before any dialog exists or when the latest dialog has no abort button.
        return dialog == null ? null : dialog.findViewById(R.id.button_message_abort_upload_abort);
    }
}
