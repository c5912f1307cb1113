package ch.dalnelin.privatalk;

import android.Manifest;

import ch.dalnelin.privatalk.activity.AudioMessagingActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioMessageTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {

        server = RestServer.start(18080);
    }

    @After
    public void stopServer() {

        server.stop();
    }

    /** MediaRecorder is Robolectric's shadow here: the recording is empty, the upload path is the app's own. */
    @Test
    public void recordAndSendReachesBob() throws Exception {

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String chatId = MessageListTest.asBob("chats", "list", "").keySet().iterator().next();

        MessageListActivity screen = MessageListTest.openChatAsAlice(chatId);

        screen.findViewById(R.id.activity_message_list_attach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_message_activity_attach_file_audio).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1004, pick.requestCode);

        AudioMessagingActivity audio = (AudioMessagingActivity) LaunchApp.start(pick.intent);
        audio.findViewById(R.id.record).performClick();
        LaunchApp.follow(audio, 1_500);
        audio.findViewById(R.id.record).performClick();
        LaunchApp.follow(audio, 500);
        assertTrue(shadowOf(audio).clickMenuItem(R.id.menu_toolbar_send));
        LaunchApp.follow(audio, 5_000);

        assertTrue(MessageListTest.asBob("messages", "list", ",\"chatid\":" + chatId).toString().contains("\"fileshare\":true"));
    }
}
