/*
 * Robolectric test that bob's contact details screen shows his name as title, and that a confirmed
 * delete removes alice from bob's contacts on the server.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static ch.dalnelin.privatalk.ContactsTest.contactOf;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;

public class ContactDetailsTest extends StandInTest {

    @Test
    public void detailsShowBobAndDeleteReachesTheServer() throws Exception {

        Activity details = ContactsTest.details("Bob Brandt");
        waitFor("details title", () -> "Bob Brandt".contentEquals(details.getTitle()));

        // Keeps the dialog shown before the click, so the wait below only passes for a new,
        // showing confirmation.
        Dialog before = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.lytDelete).performClick();
        waitFor("delete confirmation", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("contact deleted on the server", () -> contactOf("bob", "alice.pt") == null);
    }
}
