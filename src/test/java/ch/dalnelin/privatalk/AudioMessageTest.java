/*
 * Robolectric test of the audio-message flow: record, play back, send, then check that the message
 * reaches the other participant and that both the own and an incoming audio row appear in the open
 * chat. The permission, the service binding and the playback length are set up on Robolectric
 * shadows, and time is advanced by hand with LaunchApp.follow and the main looper.
 */
package ch.dalnelin.privatalk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import ch.dalnelin.privatalk.activity.AudioMessagingActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.audio.AudioMessaging;
import ch.dalnelin.privatalk.commons.audio.AudioMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioMessageTest extends StandInTest {

    /** Robolectric's MediaRecorder/MediaPlayer stand for the device: the recording is empty, plays 1.5 s. */
    @Test
    public void recordPlayBackAndSendReachesBob() throws Exception {

        Application app = RuntimeEnvironment.getApplication();
        // Granting the permission first keeps recording from being refused.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Binding AudioMessagingService returns the binder of a service built in this process,
        // because nothing else would answer the bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioMessagingService.class),
                Robolectric.buildService(AudioMessagingService.class).create().get().onBind(null));
        String chatId = MessageListTest.asBob("chats", "list").keySet().iterator().next();

        MessageListActivity screen = MessageListTest.openChatAsAlice(chatId);
        screen.findViewById(R.id.activity_message_list_attach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_message_activity_attach_file_audio).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1004, pick.requestCode);
        shadowOf(app).getNextStartedActivity();
        // The audio screen is started from the picker intent itself.
        AudioMessagingActivity audio = (AudioMessagingActivity) LaunchApp.start(pick.intent);

        // The first click starts recording and the second, 1.5 s of simulated time later, stops
        // it.
        audio.findViewById(R.id.record).performClick();
        LaunchApp.follow(audio, 1_500);
        audio.findViewById(R.id.record).performClick();
        assertFalse(AudioMessaging.INSTANCE.isRecording());

        // Registers a 1.5 s length for the recorded file's path, so the player has a known
        // duration to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioMessaging.INSTANCE.getOutput().getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1_500, 0));
        audio.findViewById(R.id.play).performClick();
        assertTrue(AudioMessaging.INSTANCE.isPlaying());
        assertTrue(audio.findViewById(R.id.stop).isEnabled());
        // Two seconds is past the 1.5 s length, so playback finishes and play is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AudioMessaging.INSTANCE.isPlaying());
        assertTrue(audio.findViewById(R.id.play).isEnabled());

        // Sending goes through the toolbar menu item, and the screen then finishes with RESULT_OK.
        assertTrue(shadowOf(audio).clickMenuItem(R.id.menu_toolbar_send));
        LaunchApp.waitFor("sent and closed", audio::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(audio).getResultCode());
        String bobs = MessageListTest.asBob("messages", "list", "chatid", chatId).toString();
        // The assertion message is the whole list, so a failure shows what did arrive.
        assertTrue(bobs, bobs.contains("\"mimetype\":\"audio/"));

        // Alice's row shows it at once, and so it does bob's audio that arrives while the chat is open
        View list = screen.findViewById(R.id.activity_message_list_collection_view);
        LaunchApp.waitFor("own audio shown", () -> MessageListTest.texts(list).stream().anyMatch(t -> t.startsWith("Audio message (")));
        // The other participant uploads a 53-byte file from its own device into the same chat.
        LaunchApp.upload("bob", "share", "file", "voice-bob.m4a", new byte[53], "chatid", chatId, "deviceid", "bob-phone");
        // The label carries the byte count, and a count of exactly two rows confirms that both the
        // own and the incoming audio are shown.
        LaunchApp.waitFor("bob's audio shown", () -> MessageListTest.texts(list).contains("Audio message (53 B)")
                && MessageListTest.texts(list).stream().filter(t -> t.startsWith("Audio message (")).count() == 2);
    }
}
