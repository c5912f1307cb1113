package ch.dalnelin.privatalk;

import android.app.Activity;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RestServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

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
    public void loginReachesOnboardingOrHome() throws Exception {

        Activity activity = LaunchApp.logIn("alice", "alice-pass");

        assertTrue(activity.getClass().getName(), activity instanceof OnBoardingActivity || activity instanceof HomeActivity);
    }
}
