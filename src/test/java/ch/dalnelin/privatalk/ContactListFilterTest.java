/*
 * Robolectric test of the contact list's search field and its "show blocked contacts" toggle, with
 * bob and carol as alice's contacts. A query narrows the rows by name, and an empty query brings
 * them all back. With the toggle off, bob blocked from another device disappears, and turning it
 * on again shows him.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import static ch.dalnelin.privatalk.ContactsTest.contactOf;
import static ch.dalnelin.privatalk.ContactsTest.contactsTab;
import static ch.dalnelin.privatalk.ContactsTest.row;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;

public class ContactListFilterTest extends StandInTest {

    @Test
    public void searchFiltersRowsAndToggleHidesBlockedBob() throws Exception {

        ChatDetailsTest.aliceAndCarolAreContacts();

        Activity home = contactsTab();
        waitFor("carol listed", () -> row(home, "Carol Costa") != null);

        SearchView search = home.findViewById(R.id.actionSearch);
        // "car" matches carol's name but not bob's.
        search.setQuery("car", false);
        waitFor("only carol matches", () -> row(home, "Bob Brandt") == null && row(home, "Carol Costa") != null);
        search.setQuery("", false);
        waitFor("both again", () -> row(home, "Bob Brandt") != null && row(home, "Carol Costa") != null);

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar menu may be built after the screen opens, so the item can be null at first,
        // and the wait expects it checked.
        waitFor("blocked shown by default", () -> {
            MenuItem item = toolbar.getMenu().findItem(R.id.show_blocked_contacts);
            return item != null && item.isChecked();
        });

        // Turning the toggle off comes before the block, so hiding bob has to follow a change made
        // on the server.
        toolbar.getMenu().performIdentifierAction(R.id.show_blocked_contacts, 0);
        // The block is made through the API with device id "web", not through the app.
        LaunchApp.api("alice", "contacts", "block", "id", contactOf("alice", "bob.pt").get("id").getAsLong(), "deviceid", "web");
        waitFor("blocked bob hidden", () -> row(home, "Bob Brandt") == null && row(home, "Carol Costa") != null);

        toolbar.getMenu().performIdentifierAction(R.id.show_blocked_contacts, 0);
        waitFor("blocked bob shown", () -> row(home, "Bob Brandt") != null && row(home, "Carol Costa") != null);
    }
}
