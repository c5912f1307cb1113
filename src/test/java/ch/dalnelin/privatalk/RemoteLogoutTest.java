package ch.dalnelin.privatalk;

import org.junit.Test;

import ch.dalnelin.privatalk.activity.login.LoginActivity;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;

import static org.junit.Assert.assertEquals;

/** Job 16: logging out the other devices from another device reaches this one over SIP and deletes its user: the app starts at login. */
public class RemoteLogoutTest extends StandInTest {

    @Test
    public void logoutFromAnotherDeviceReturnsToLogin() throws Exception {

        LaunchApp.home("alice");

        LaunchApp.api("alice", "devices", "logout", "deviceid", "other-device", "scope", "other");
        LaunchApp.waitFor("user deleted", () -> UserRepositorySingletonImpl.INSTANCE.getUser(false) == null);

        assertEquals(LoginActivity.class, LogoutTest.settle(LaunchApp.launcher()).getClass());
    }
}
