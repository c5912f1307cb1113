package ch.dalnelin.privatalk;

import android.app.Activity;

import ch.dalnelin.privatalk.activity.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
    public void launcherWithNoStoredUserOpensLogin() throws Exception {

        assertEquals(SekurApplication.class, RuntimeEnvironment.getApplication().getClass());

        Activity activity = LaunchApp.follow(LaunchApp.launcher(), 15_000);

        assertEquals(LoginActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.button_screen_activity_login_login));
    }
}
