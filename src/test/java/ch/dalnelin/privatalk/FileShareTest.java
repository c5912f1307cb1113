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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileShareTest extends StandInTest {

    @Test
    public void attachDocumentAndDownloadReceivedShare() throws Exception {

        String chatId = MessageListTest.asBob("chats", "list").keySet().iterator().next();
        byte[] fromBob = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        LaunchApp.upload("bob", "share", "file", "minutes.txt", fromBob, "chatid", chatId);

        MessageListActivity screen = MessageListTest.openChatAsAlice(chatId);

        // Attach a document: the dialog's document option asks for a result, the picked URI is uploaded
        screen.findViewById(R.id.activity_message_list_attach).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_message_activity_attach_file_document).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1003, pick.requestCode);

        Uri doc = Uri.parse("content://ch.dalnelin.test.documents/agenda.txt");
        shadowOf(screen.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("agenda".getBytes(StandardCharsets.UTF_8)));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
        LaunchApp.follow(screen, 5_000);

        assertTrue(MessageListTest.asBob("messages", "list", "chatid", chatId).toString().contains("agenda.txt"));

        // Bob's share: tapping it downloads it into the app's download folder
        RecyclerView list = screen.findViewById(R.id.activity_message_list_collection_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof IncomingShareViewHolder) {
                list.getChildAt(i).findViewById(R.id.fileImage).performClick();
            }
        }
        LaunchApp.follow(screen, 5_000);

        File[] downloads = screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        boolean found = false;
        for (File f : downloads == null ? new File[0] : downloads) found |= java.util.Arrays.equals(fromBob, Files.readAllBytes(f.toPath()));
        assertTrue(found);
    }
}
