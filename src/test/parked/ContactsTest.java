package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.ContactAddActivity;
import ch.dalnelin.privatalk.activity.ContactDetailsActivity;
import ch.dalnelin.privatalk.activity.HomeActivity;
import ch.dalnelin.privatalk.activity.OnBoardingActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.RestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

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
    public void contactListShowsBobAndBlockUnblockReachTheServer() throws Exception {

        Activity home = contactsTab();

        longClickRow(home, "Bob Brandt");
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_block).performClick();
        waitFor("block confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("alice blocks bob on the server", () -> aliceSeenByBob().get("blocked").getAsBoolean());

        waitFor("list shows bob as blocked", () -> {
            longClickRow(home, "Bob Brandt");
            return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_block)).getText()
                    .toString().equals(home.getString(R.string.action_unblock_contact));
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_block).performClick();
        waitFor("alice unblocks bob on the server", () -> !aliceSeenByBob().get("blocked").getAsBoolean());
    }

    @Test
    public void detailsShowBobAndDeleteReachesTheServer() throws Exception {

        Activity home = contactsTab();

        row(home, "Bob Brandt").performClick();
        Activity details = LaunchApp.follow(home, 5_000);
        assertTrue(details.getClass().getName(), details instanceof ContactDetailsActivity);
        waitFor("details title", () -> "Bob Brandt".contentEquals(details.getTitle()));

        details.findViewById(R.id.lytDelete).performClick();
        waitFor("delete confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("contact deleted on the server", () -> aliceSeenByBob() == null);
    }

    @Test
    public void addCarolThroughSearch() throws Exception {

        Activity home = contactsTab();

        home.findViewById(R.id.add_contact_floating_button).performClick();
        waitFor("add screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        Activity add = LaunchApp.follow(home, 3_000);
        assertTrue(add.getClass().getName(), add instanceof ContactAddActivity);

        ((SearchView) add.findViewById(2131296492)).setQuery("carol", true);
        waitFor("carol found", () -> add.findViewById(R.id.addContactButton).isShown()
                && "Carol Costa".contentEquals(((TextView) add.findViewById(R.id.personNameTextView)).getText()));
        add.findViewById(R.id.addContactButton).performClick();

        waitFor("carol has alice's request", () -> contactOf("carol", "alice.pt") != null);
        assertEquals("requested", contactOf("carol", "alice.pt").get("status").getAsString());
    }

    static Activity contactsTab() throws Exception {

        Activity home = home();
        home.findViewById(R.id.menu_navigation_item_contacts).performClick();
        waitFor("bob listed", () -> row(home, "Bob Brandt") != null);

        return home;
    }

    static Activity home() throws Exception {

        // A Home left running by an earlier test in this JVM makes the launcher go straight there.
        Activity activity = LaunchApp.follow(LaunchApp.launcher(), 15_000);
        if (activity.findViewById(R.id.text_edit_screen_activity_login_username) != null) activity = LaunchApp.logIn("alice", "alice-pass");

        for (long end = System.currentTimeMillis() + 60_000; !(activity instanceof HomeActivity) && System.currentTimeMillis() < end; ) {

            if (activity instanceof OnBoardingActivity) activity.findViewById(R.id.onboardingEnterButton).performClick();
            activity = LaunchApp.follow(activity, 5_000);
        }

        assertTrue(activity.getClass().getName(), activity instanceof HomeActivity);

        return activity;
    }

    static View row(Activity home, String name) {

        RecyclerView list = home.findViewById(R.id.recyclerViewContactList);

        for (int i = 0; i < list.getChildCount(); i++) {

            View child = list.getChildAt(i);
            if (name.contentEquals(((TextView) child.findViewById(R.id.contact_fullname)).getText())) return child;
        }

        return null;
    }

    private static void longClickRow(Activity home, String name) throws Exception {

        Dialog before = ShadowDialog.getLatestDialog();
        waitFor(name + " listed", () -> row(home, name) != null);
        row(home, name).performLongClick();
        waitFor("contact menu", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    private static JsonObject aliceSeenByBob() throws IOException {

        return contactOf("bob", "alice.pt");
    }

    // The contact with the given sip in the user's list on the stand-in, or null.
    static JsonObject contactOf(String user, String sip) throws IOException {

        JsonObject me = rest("{\"function\":\"login\",\"username\":\"" + user + "\",\"password\":\"" + user + "-pass\"}");
        JsonObject list = rest("{\"function\":\"contacts\",\"action\":\"list\",\"sip\":\"" + me.get("sip").getAsString()
                + "\",\"access\":\"" + me.get("access").getAsString() + "\"}");

        for (String key : list.keySet()) {

            JsonElement e = list.get(key);
            if (e.isJsonObject() && sip.equals(e.getAsJsonObject().get("sip").getAsString())) return e.getAsJsonObject();
        }

        return null;
    }

    static JsonObject rest(String json) throws IOException {

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));

        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    interface Check { boolean ok() throws Exception; }

    static void waitFor(String what, Check check) throws Exception {

        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(50)) {

            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
        }
    }
}
