package ch.dalnelin.privatalk;

import android.app.Activity;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.login.LoginActivity;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl;
import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** alice's session ended elsewhere deletes her user and the open Home returns to login, which the next start shows too. */
public class RemoteLogoutTest extends StandInTest {

    @Test
    public void logoutFromAnotherDeviceOrAForbiddenAnswerReturnsToLogin() throws Exception {

        // The other device's sign-out of all devices reaches this one as a SIP logout notice
        HomeActivity home = LaunchApp.home("alice");
        LaunchApp.api("alice", "devices", "logout", "deviceid", "other-device", "scope", "all");
        backAtLogin(home);

        // The session ends on the server without a notice; the app's next call, a chat list refresh, is answered 403
        home = LaunchApp.home("alice");
        JsonObject logout = new JsonObject();
        logout.addProperty("function", "logout");
        logout.addProperty("access", RequestData.ACCESS_TOKEN);
        LaunchApp.post(logout);
        shadowOf(home).clickMenuItem(R.id.action_chat_list_refresh);
        backAtLogin(home);
    }

    private static void backAtLogin(Activity home) throws Exception {

        Activity shown = LogoutTest.settle(home);
        assertEquals(LoginActivity.class, shown.getClass());
        LaunchApp.waitFor("user deleted", () -> UserRepositorySingletonImpl.INSTANCE.getUser(false) == null);
        assertEquals(LoginActivity.class, LogoutTest.settle(LaunchApp.launcher()).getClass());
    }
}
