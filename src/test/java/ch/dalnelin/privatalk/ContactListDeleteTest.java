package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.RestServer;

import static ch.dalnelin.privatalk.ContactsTest.contactOf;
import static ch.dalnelin.privatalk.ContactsTest.contactsTab;
import static ch.dalnelin.privatalk.ContactsTest.longClickRow;
import static ch.dalnelin.privatalk.ContactsTest.row;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;

@RunWith(RobolectricTestRunner.class)
public class ContactListDeleteTest {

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
    public void deleteFromTheListReachesTheServerAndDropsTheRow() throws Exception {

        Activity home = contactsTab();

        longClickRow(home, "Bob Brandt");
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.bottom_menu_delete).performClick();
        waitFor("delete confirmation", () -> ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("bob no longer has alice", () -> contactOf("bob", "alice.pt") == null);
        waitFor("bob gone from the list", () -> row(home, "Bob Brandt") == null);
    }
}
