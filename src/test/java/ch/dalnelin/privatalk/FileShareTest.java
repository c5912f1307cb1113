/*
 * Tests file sharing in both directions within one chat opened by alice. An outgoing document goes
 * through the attach dialog and a simulated picker result whose content URI is backed by a
 * registered stream; the server must then list it for bob, and alice's row must show its name and
 * size. An incoming share uploaded as bob is tapped once to download it into the app's external
 * downloads folder, and again to open it through a view intent whose provider URI must give back
 * the same bytes.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.feature.chat.view_holder.IncomingShareViewHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileShareTest extends StandInTest {

    @Test
    public void attachDocumentAndDownloadReceivedShare() throws Exception {

        // Takes whichever key bob's chat list returns first.
        String chatId = MessageListTest.asBob("chats", "list").keySet().iterator().next();
        byte[] fromBob = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);

        MessageListActivity screen = MessageListTest.openChatAsAlice(chatId);
        RecyclerView list = screen.findViewById(R.id.activity_message_list_collection_view);

        // Attach a document: the dialog's document option asks for a result, the picked URI is uploaded
        screen.findViewById(R.id.activity_message_list_attach).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_message_activity_attach_file_document).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // receiveResult below returns the picked document to the screen for the request matching
        // pick.intent.
        assertEquals(1003, pick.requestCode);

        Uri doc = Uri.parse("content://ch.dalnelin.test.documents/agenda.txt");
        // The screen reads the document through this stream; its six bytes are what the "(6 B)"
        // label below reports.
        shadowOf(screen.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("agenda".getBytes(StandardCharsets.UTF_8)));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
        LaunchApp.follow(screen, 5_000);

        assertTrue(MessageListTest.asBob("messages", "list", "chatid", chatId).toString().contains("agenda.txt"));
        // Alice's own row names the share at once, and times read as date and time only
        LaunchApp.waitFor("own share shown", () -> MessageListTest.texts(list).contains("agenda.txt (6 B)"));
        assertTrue(MessageListTest.texts(list).stream().noneMatch(t -> t.startsWith("Photo")));

        // Bob's share arrives while the chat is open: tapping it downloads it into the app's download folder
        LaunchApp.upload("bob", "share", "file", "minutes.txt", fromBob, "chatid", chatId, "deviceid", "bob-phone");
        // "minutes of the meeting" is 22 bytes in UTF-8, hence "(22 B)".
        LaunchApp.waitFor("bob's share shown", () -> MessageListTest.texts(list).contains("minutes.txt (22 B)"));
        tapIncomingShare(list);
        LaunchApp.follow(screen, 5_000);

        File[] downloads = screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        boolean found = false;
        // Every file's contents are compared, so the download may have any name; a null from
        // listFiles is treated as an empty folder.
        for (File f : downloads == null ? new File[0] : downloads) found |= java.util.Arrays.equals(fromBob, Files.readAllBytes(f.toPath()));
        assertTrue(found);

        // Tapping it again opens the file: ACTION_VIEW on the app's provider Uri, readable by the viewer
        tapIncomingShare(list);
        Intent[] open = new Intent[1];
        // The assignment inside the condition keeps the intent found by the successful poll.
        LaunchApp.waitFor("file opened", () -> (open[0] = shadowOf(screen.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        assertEquals(screen.getPackageName() + ".main.provider", open[0].getData().getAuthority());
        assertTrue((open[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider must report the type as text/plain, and the stream must give back bob's
        // exact bytes.
        assertEquals("text/plain", screen.getContentResolver().getType(open[0].getData()));
        try (InputStream in = screen.getContentResolver().openInputStream(open[0].getData())) { assertArrayEquals(fromBob, in.readAllBytes()); }
    }

    /**
     * Clicks the fileImage of every attached incoming-share row, not only the first one.
     */
    private static void tapIncomingShare(RecyclerView list) {

        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof IncomingShareViewHolder) list.getChildAt(i).findViewById(R.id.fileImage).performClick();
        }
    }
}
