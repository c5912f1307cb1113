/*
 * Robolectric test in which alice deletes bob from the contact list's long-press menu. After she
 * confirms, the test waits until the server no longer has bob's contact with alice, then until
 * bob's row is gone from the list.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static ch.dalnelin.privatalk.ContactsTest.contactOf;
import static ch.dalnelin.privatalk.ContactsTest.contactsTab;
import static ch.dalnelin.privatalk.ContactsTest.longClickRow;
import static ch.dalnelin.privatalk.ContactsTest.row;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;

public class ContactListDeleteTest extends StandInTest {

    @Test
    public void deleteFromTheListReachesTheServerAndDropsTheRow() throws Exception {

        Activity home = contactsTab();

        longClickRow(home, "Bob Brandt");
        // The menu dialog is kept so the confirmation can be told apart from it.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.bottom_menu_delete).performClick();
        waitFor("delete confirmation", () -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server is checked before the list, so a row dropped only on screen does not pass.
        waitFor("bob no longer has alice", () -> contactOf("bob", "alice.pt") == null);
        waitFor("bob gone from the list", () -> row(home, "Bob Brandt") == null);
    }
}
