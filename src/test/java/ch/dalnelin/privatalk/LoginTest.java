/*
 * Logs alice in through the login screen with her password; reaching either onboarding or Home
 * counts as success, and a failure names the class actually reached.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LoginTest extends StandInTest {

    @Test
    public void loginReachesOnboardingOrHome() throws Exception {

        Activity activity = LaunchApp.logIn("alice", "alice-pass");

        assertTrue(activity.getClass().getName(), activity instanceof OnBoardingActivity || activity instanceof HomeActivity);
    }
}
