/*
 * Checks the home drawer menu and the connectivity indicator for a signed-in alice. Each drawer
 * item is triggered through the menu, and started waits for the next started intent with the
 * expected action. The about item must show a dialog naming the app version. The indicator is then
 * driven by clearing and restoring the active network info and calling the registered network
 * callbacks directly; it must hide, show, then hide again.
 */
package ch.dalnelin.privatalk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import ch.dalnelin.privatalk.activity.HomeActivity;

import com.dalrovia.commons.application.BaseApplication;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeDrawerTest extends StandInTest {

    @Test
    public void drawerLinksStartTheirIntentsAndTheIndicatorFollowsTheNetwork() throws Exception {

        HomeActivity home = LaunchApp.home("alice");
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;

        drawer.performIdentifierAction(R.id.menu_navigation_item_share, 0);
        // Share wraps its send intent in a chooser; the inner intent is read from EXTRA_INTENT.
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://messenger.privatalk.example/register", send.getStringExtra(Intent.EXTRA_TEXT));

        drawer.performIdentifierAction(R.id.menu_navigation_item_secure_email, 0);
        assertEquals("https://mail.privatalk.example/", started(Intent.ACTION_VIEW).getDataString());

        drawer.performIdentifierAction(R.id.menu_navigation_item_help, 0);
        Intent mail = started(Intent.ACTION_SENDTO);
        assertEquals("mailto:", mail.getDataString());
        // The mail goes to exactly one address, the support_email string.
        assertArrayEquals(new String[]{home.getString(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        drawer.performIdentifierAction(R.id.menu_navigation_item_about, 0);
        waitFor("about", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog about = ShadowDialog.getLatestDialog();
        String text = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("Version " + BaseApplication.Companion.getVersion()));

        View indicator = home.findViewById(R.id.connectivityIndicator);
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        waitFor("indicator hidden", () -> indicator.getVisibility() == View.GONE);
        // The current network and its info are kept so the same ones can be restored afterwards.
        Network network = cm.getActiveNetwork();
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Clearing the info and calling onLost on every registered callback simulates losing the
        // network.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onLost(network));
        waitFor("indicator shown", () -> indicator.getVisibility() == View.VISIBLE);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onAvailable(network));
        waitFor("indicator hidden again", () -> indicator.getVisibility() == View.GONE);
    }

    /**
     * Polls the application's started-activity queue until an intent with the given action
     * appears, and returns it.
     */
    private static Intent started(String action) throws Exception {

        Intent[] next = new Intent[1];
        waitFor(action + " started", () -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents with a different action are taken off the queue and dropped, so they cannot
            // be checked later.
            if (i != null && action.equals(i.getAction())) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }
}
