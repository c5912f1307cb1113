package ch.dalnelin.privatalk;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.login.LoginActivity;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** "other devices" ends alice's other session and keeps this app signed in; "all devices" ends every session and returns to login. */
public class LogoutDevicesTest extends StandInTest {

    /** The status of contacts/list as alice with the given access token. */
    private static int status(String access) throws Exception {

        JsonObject body = new JsonObject();
        body.addProperty("function", "contacts");
        body.addProperty("action", "list");
        body.addProperty("sip", "alice.pt");
        body.addProperty("access", access);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    @Test
    public void logOutOtherDevicesThenAll() throws Exception {

        HomeActivity home = LaunchApp.home("alice");
        String mine = RequestData.ACCESS_TOKEN;
        JsonObject login = new JsonObject();
        login.addProperty("function", "login");
        login.addProperty("username", "alice");
        login.addProperty("password", "alice-pass");
        String other = LaunchApp.post(login).get("access").getAsString();
        assertEquals(200, status(other));

        // Other devices: the other session ends; the SIP notice names this device, so the app ignores it
        LogoutTest.signOut(home, R.id.logout_others);
        LaunchApp.waitFor("other session ended", () -> status(other) == 403);
        assertEquals(200, status(mine));
        LaunchApp.api("alice", "accounts", "update", "msglifetime", 3600);
        LaunchApp.waitFor("later notice handled", () -> UserRepositorySingletonImpl.INSTANCE.getUser(false).getMessageLifeTime() == 3600L);
        assertNull(SipTest.broadcast(Const.ACTION_LOGOUT, null));
        assertFalse(home.isFinishing());

        // All devices: every session ends, alice goes offline and the app is back at login
        LogoutTest.signOut(home, R.id.logout_all);
        assertEquals(LoginActivity.class, LogoutTest.settle(home).getClass());
        assertEquals(403, status(mine));
        assertEquals("offline", LogoutTest.presenceOfAlice());
    }
}
