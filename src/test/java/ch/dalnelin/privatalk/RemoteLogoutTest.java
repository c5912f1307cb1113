package ch.dalnelin.privatalk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.dalnelin.privatalk.activity.login.LoginActivity;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;

import standin.RestServer;

import static org.junit.Assert.assertEquals;

/** Job 16: logging out the other devices from another device reaches this one over SIP and deletes its user: the app starts at login. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogoutTest {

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
    public void logoutFromAnotherDeviceReturnsToLogin() throws Exception {

        LaunchApp.home("alice");

        LaunchApp.api("alice", "devices", "logout", "deviceid", "other-device", "scope", "other");
        LaunchApp.waitFor("user deleted", () -> UserRepositorySingletonImpl.INSTANCE.getUser(false) == null);

        assertEquals(LoginActivity.class, LogoutTest.settle(LaunchApp.launcher()).getClass());
    }
}
