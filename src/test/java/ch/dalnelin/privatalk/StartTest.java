package ch.dalnelin.privatalk;

import android.app.Activity;

import ch.dalnelin.privatalk.activity.login.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends StandInTest {

    @Test
    public void launcherWithNoStoredUserOpensLogin() throws Exception {

        // Fails early if Robolectric did not build the app's SekurApplication.
        assertEquals(SekurApplication.class, RuntimeEnvironment.getApplication().getClass());

        Activity activity = LaunchApp.follow(LaunchApp.launcher(), 15_000);

        assertEquals(LoginActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.button_screen_activity_login_login));
    }
}
