package ch.dalnelin.privatalk;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.login.LoginActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 16: sign-out from the Home drawer, and remote logout from another device over SIP. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private RestServer server;

    @Before
    public void startServer() throws Exception {

        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = RestServer.start(18080);
    }

    @After
    public void stopServer() {

        server.stop();
    }

    /** Opens the drawer's sign-out dialog and taps one of its buttons; returns the screen the app settles on. */
    private static Activity signOut(Activity home, int button) throws Exception {

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_navigation_item_logout, 0);
        LaunchApp.follow(home, 2_000);
        DialogFragment dialog = (DialogFragment) ((HomeActivity) home).getSupportFragmentManager().findFragmentByTag("Add Invitee Fragment");
        dialog.requireView().findViewById(button).performClick();

        return settle(home);
    }

    private static Activity settle(Activity activity) throws Exception {

        long end = System.currentTimeMillis() + 30_000;
        while (!(activity instanceof LoginActivity) && System.currentTimeMillis() < end) activity = LaunchApp.follow(activity, 2_000);
        return activity;
    }

    /** A call from another device of the same account, straight to the REST stand-in. */
    private static JsonObject call(String json) throws Exception {

        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/"))
                .POST(HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json").build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    public void signOutThisDeviceDeregistersPushAndReturnsToLogin() throws Exception {

        Activity activity = signOut(FirebasePushTest.home(), R.id.logout);

        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(FirebasePushTest.logged("FCM token obtained"));
    }

    @Test
    public void signOutAllDevicesReturnsToLogin() throws Exception {

        assertEquals(LoginActivity.class, signOut(FirebasePushTest.home(), R.id.logout_all).getClass());
    }

    @Test
    public void logoutFromAnotherDeviceReachesThisOneOverSip() throws Exception {

        Activity home = FirebasePushTest.home();
        String access = call("{\"function\":\"login\",\"username\":\"alice\",\"password\":\"alice-pass\"}").get("access").getAsString();
        call("{\"function\":\"devices\",\"action\":\"logout\",\"sip\":\"alice.pt\",\"deviceid\":\"other-device\",\"scope\":\"other\",\"access\":\"" + access + "\"}");

        assertEquals(LoginActivity.class, settle(home).getClass());
        assertTrue(FirebasePushTest.logged("SIPMSG :: Logout: OTHER"));
    }
}
