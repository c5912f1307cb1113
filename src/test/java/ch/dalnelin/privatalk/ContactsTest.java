/*
 * Drives the contacts tab as alice and checks the results against the server's contacts API.
 * contactsTab logs in and waits for a known row. details and longClickRow build on it and on row,
 * which scans only the rows the RecyclerView currently has attached. contactOf reads a user's
 * contact list from the server, so tests can assert on state the UI does not show.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import ch.dalnelin.privatalk.activity.ContactAddActivity;
import ch.dalnelin.privatalk.activity.ContactDetailsActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends StandInTest {

    @Test
    public void addCarolThroughSearch() throws Exception {

        Activity home = contactsTab();

        home.findViewById(R.id.add_contact_floating_button).performClick();
        // Clicking only queues the activity start; waiting until peekNextStartedActivity sees it
        // ensures there is a started screen for follow to move to.
        waitFor("add screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        Activity add = LaunchApp.follow(home, 3_000);
        assertTrue(add.getClass().getName(), add instanceof ContactAddActivity);

        ((SearchView) add.findViewById(2131296492)).setQuery("carol", true);
        // The shown button alone is not enough: the result row must also name the expected person,
        // so a different or earlier result is never added.
        waitFor("carol found", () -> add.findViewById(R.id.addContactButton).isShown()
                && "Carol Costa".contentEquals(((TextView) add.findViewById(R.id.personNameTextView)).getText()));
        add.findViewById(R.id.addContactButton).performClick();

        // The request is checked from carol's side: poll until alice's sip appears in her list,
        // then its status must read requested.
        waitFor("carol has alice's request", () -> contactOf("carol", "alice.pt") != null);
        assertEquals("requested", contactOf("carol", "alice.pt").get("status").getAsString());
    }

    /**
     * Logs in as alice, switches to the contacts tab and waits until Bob Brandt's row is attached,
     * so callers get a populated list.
     */
    static Activity contactsTab() throws Exception {

        Activity home = LaunchApp.home("alice");
        home.findViewById(R.id.menu_navigation_item_contacts).performClick();
        waitFor("bob listed", () -> row(home, "Bob Brandt") != null);

        return home;
    }

    /** Opens the named contact's details from the contacts tab. */
    static Activity details(String name) throws Exception {

        Activity home = contactsTab();
        // The named row must already be attached; contactsTab only waits for Bob's row, and row
        // returns null for any other name not yet shown.
        row(home, name).performClick();
        Activity details = LaunchApp.follow(home, 5_000);
        assertTrue(details.getClass().getName(), details instanceof ContactDetailsActivity);
        return details;
    }

    /**
     * Returns the first attached child whose contact_fullname text equals name exactly, or null;
     * rows scrolled out of view are not children and so are not found.
     */
    static View row(Activity home, String name) {

        RecyclerView list = home.findViewById(R.id.recyclerViewContactList);

        for (int i = 0; i < list.getChildCount(); i++) {

            View child = list.getChildAt(i);
            if (name.contentEquals(((TextView) child.findViewById(R.id.contact_fullname)).getText())) return child;
        }

        return null;
    }

    static void longClickRow(Activity home, String name) throws Exception {

        // The dialog shown before the long press is kept so the wait below can tell a newly opened
        // menu from one left over from earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        waitFor(name + " listed", () -> row(home, name) != null);
        row(home, name).performLongClick();
        waitFor("contact menu", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * alice's entry as it appears in bob's contact list on the server, or null.
     */
    private static JsonObject aliceSeenByBob() throws Exception {

        return contactOf("bob", "alice.pt");
    }

    // The contact with the given sip in the user's list on the stand-in, or null.
    static JsonObject contactOf(String user, String sip) throws Exception {

        JsonObject list = LaunchApp.api(user, "contacts", "list");

        // Only object entries are compared by their sip; any other entry in the response is
        // skipped, and the first match is returned.
        for (String key : list.keySet()) {

            JsonElement e = list.get(key);
            if (e.isJsonObject() && sip.equals(e.getAsJsonObject().get("sip").getAsString())) return e.getAsJsonObject();
        }

        return null;
    }
}
