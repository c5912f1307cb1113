package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import ch.dalnelin.privatalk.activity.ContactDetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static ch.dalnelin.privatalk.ContactsTest.contactOf;
import static ch.dalnelin.privatalk.ContactsTest.contactsTab;
import static ch.dalnelin.privatalk.ContactsTest.row;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertTrue;

public class ContactDetailsTest extends StandInTest {

    @Test
    public void detailsShowBobAndDeleteReachesTheServer() throws Exception {

        Activity home = contactsTab();

        row(home, "Bob Brandt").performClick();
        Activity details = LaunchApp.follow(home, 5_000);
        assertTrue(details.getClass().getName(), details instanceof ContactDetailsActivity);
        waitFor("details title", () -> "Bob Brandt".contentEquals(details.getTitle()));

        Dialog before = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.lytDelete).performClick();
        waitFor("delete confirmation", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("contact deleted on the server", () -> contactOf("bob", "alice.pt") == null);
    }
}
