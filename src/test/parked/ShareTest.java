package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;
import ch.dalnelin.privatalk.activity.ShareActivity;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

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
    public void sharedTextReachesTheChosenChatsInput() throws Exception {

        Activity home = LaunchApp.logIn("alice", "alice-pass");
        for (int i = 0; i < 10 && !(home instanceof HomeActivity || home instanceof OnBoardingActivity); i++) home = LaunchApp.follow(home, 3_000);

        Intent send = new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://example.org");
        Activity share = LaunchApp.start(send);

        ListView targets = share.findViewById(R.id.shareToItems);
        long end = System.currentTimeMillis() + 15_000;

        while (targets.getChildCount() == 0 && System.currentTimeMillis() < end) {

            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue("no chat offered to share to", targets.getChildCount() > 0);
        targets.getChildAt(0).performClick();

        Activity chat = LaunchApp.follow(share, 15_000);
        for (int i = 0; i < 10 && !(chat instanceof MessageListActivity); i++) chat = LaunchApp.follow(chat, 3_000);

        assertTrue(chat.getClass().getName(), chat instanceof MessageListActivity);
        assertEquals("see https://example.org",
                ((EditText) chat.findViewById(R.id.activity_message_list_text)).getText().toString());
    }
}
