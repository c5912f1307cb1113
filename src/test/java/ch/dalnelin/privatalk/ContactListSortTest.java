package ch.dalnelin.privatalk;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static ch.dalnelin.privatalk.ContactsTest.contactsTab;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;

/** The contact list's sort menu orders rows by last name, by presence (online before away) and by username. */
public class ContactListSortTest extends StandInTest {

    @Test
    public void eachSortOrdersTheRows() throws Exception {

        // The seed has three accounts, so alice has two contacts: carol is away and renamed to sort first by last name.
        ChatDetailsTest.aliceAndCarolAreContacts();
        LaunchApp.api("carol", "accounts", "update", "lastname", "Abbott", "presence", "away");
        LaunchApp.api("bob", "accounts", "update", "presence", "online");

        Activity home = contactsTab();
        waitFor("by last name first", () -> rows(home).equals(List.of("Carol Abbott", "Bob Brandt")));

        sort(home, R.id.sort_by_presence);
        waitFor("online bob before away carol", () -> rows(home).equals(List.of("Bob Brandt", "Carol Abbott")));

        sort(home, R.id.sort_by_name);
        waitFor("by last name again", () -> rows(home).equals(List.of("Carol Abbott", "Bob Brandt")));

        sort(home, R.id.sort_by_id);
        waitFor("usernames in order", () -> rows(home).equals(List.of("bob", "carol")));
    }

    private static void sort(Activity home, int id) {

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static List<String> rows(Activity home) {

        RecyclerView list = home.findViewById(R.id.recyclerViewContactList);
        List<String> names = new ArrayList<>();

        for (int i = 0; i < list.getChildCount(); i++) {

            names.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_fullname)).getText().toString());
        }

        return names;
    }
}
