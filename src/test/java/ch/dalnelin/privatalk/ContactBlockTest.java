/*
 * Robolectric test of alice's contact list with bob. She blocks him from the row's long-press menu
 * after a confirmation, unblocks him from the same menu, then messages him. Each menu action is
 * followed by a wait on the server, read through ContactsTest.contactOf. The last step checks that
 * the opened chat is the one-to-one chat with "bob.pt".
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.util.Const;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static ch.dalnelin.privatalk.ContactsTest.contactOf;
import static ch.dalnelin.privatalk.ContactsTest.contactsTab;
import static ch.dalnelin.privatalk.ContactsTest.longClickRow;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContactBlockTest extends StandInTest {

    @Test
    public void blockUnblockAndMessageBobFromTheList() throws Exception {

        Activity home = contactsTab();

        longClickRow(home, "Bob Brandt");
        // The long press opens a bottom menu dialog, which becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_block).performClick();
        // Block asks first, so the code waits until the latest dialog is an AlertDialog before
        // confirming.
        waitFor("block confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("alice blocks bob on the server", () -> contactOf("bob", "alice.pt").get("blocked").getAsBoolean());

        waitFor("list shows bob as blocked", () -> {
            // The menu is reopened on every poll, so its label shows the current state. Polling
            // stops once the block entry reads as unblock.
            longClickRow(home, "Bob Brandt");
            return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_block)).getText()
                    .toString().equals(home.getString(R.string.action_unblock_contact));
        });
        // Unblocking is clicked with no confirmation step after it.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_block).performClick();
        waitFor("alice unblocks bob on the server", () -> !contactOf("bob", "alice.pt").get("blocked").getAsBoolean());

        waitFor("list offers a message to bob again", () -> {
            longClickRow(home, "Bob Brandt");
            return ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_send_message).getVisibility() == View.VISIBLE;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_menu_send_message).performClick();
        // Waits up to 15 s for the screen started by the send action. That screen's chat id is
        // then looked up on the server, where the sips of "bob.pt" alone show it is the chat with
        // bob.
        Activity chat = LaunchApp.follow(home, 15_000);
        assertTrue(chat.getClass().getName(), chat instanceof MessageListActivity);
        Object id = chat.getIntent().getSerializableExtra(Const.CHAT_ID);
        assertEquals("bob.pt", LaunchApp.api("alice", "chats", "details", "id", id).get("sips").getAsString());
    }
}
