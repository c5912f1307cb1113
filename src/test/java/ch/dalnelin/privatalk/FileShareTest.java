package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.feature.chat.view_holder.IncomingShareViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {

        server = RestServer.start(18080);
    }

    @After
    public void stopServer() {

        server.stop();
    }

    @Test
    public void attachDocumentAndDownloadReceivedShare() throws Exception {

        String chatId = MessageListTest.asBob("chats", "list", "").keySet().iterator().next();
        byte[] fromBob = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        bobShares(chatId, "minutes.txt", fromBob);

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

        assertTrue(MessageListTest.asBob("messages", "list", ",\"chatid\":" + chatId).toString().contains("agenda.txt"));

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

    /** Bob uploads a file share over the stand-in's multipart API. */
    private static void bobShares(String chatId, String name, byte[] data) throws Exception {

        String access = MessageListTest.bobAccess();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        String json = "{\"function\":\"share\",\"action\":\"file\",\"sip\":\"bob.pt\",\"chatid\":" + chatId + ",\"access\":\"" + access + "\"}";
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"json\"\r\n\r\n" + json + "\r\n--XyZ\r\n"
                    + "Content-Disposition: form-data; name=\"filepath\"; filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
