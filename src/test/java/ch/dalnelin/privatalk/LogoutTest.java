package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.login.LoginActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Signing out of this device from the drawer deregisters push, logs out on the server and returns to login. */
public class LogoutTest extends StandInTest {

    /** Alice's presence as bob's contact list shows it: "offline" once no session of hers is left. */
    static String presenceOfAlice() throws Exception {

        for (Map.Entry<String, JsonElement> e : LaunchApp.api("bob", "contacts", "list").entrySet()) {
            if (e.getValue().isJsonObject() && "alice.pt".equals(e.getValue().getAsJsonObject().get("sip").getAsString())) {
                return e.getValue().getAsJsonObject().get("presence").getAsString();
            }
        }
        return null;
    }

    /** Follows the app until it shows the login screen, or 30 s pass. */
    static Activity settle(Activity activity) throws Exception {

        for (long end = System.currentTimeMillis() + 30_000; !(activity instanceof LoginActivity) && System.currentTimeMillis() < end; ) {
            activity = LaunchApp.follow(activity, 2_000);
        }
        return activity;
    }

    /** Opens the sign-out dialog from the drawer and clicks the given choice. */
    static void signOut(HomeActivity home, int choice) throws Exception {

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_navigation_item_logout, 0);
        LaunchApp.waitFor("sign-out dialog", () -> home.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment));
        home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof DialogFragment).findFirst().get()
                .requireView().findViewById(choice).performClick();
    }

    @Test
    public void signOutThisDeviceReturnsToLogin() throws Exception {

        HomeActivity home = LaunchApp.home("alice");
        LaunchApp.waitFor("alice online", () -> !"offline".equals(presenceOfAlice()));

        signOut(home, R.id.logout);

        assertEquals(LoginActivity.class, settle(home).getClass());
        assertEquals("offline", presenceOfAlice());
    }

    @Test
    public void signOutWithTheServerGoneShowsAnError() throws Exception {

        HomeActivity home = LaunchApp.home("alice");
        server.stop();

        signOut(home, R.id.logout);
        Dialog progress = ShadowDialog.getLatestDialog();

        LaunchApp.waitFor("progress hidden", () -> !progress.isShowing());
        LaunchApp.waitFor("error shown", () -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.isFinishing());
        server = RestServer.start(18080);
    }
}
