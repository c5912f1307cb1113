/*
 * Robolectric test of the block and send controls on bob's contact details screen. Blocking takes
 * a confirmation, hides the message button and relabels the control as unblock. A second click
 * unblocks with no dialog, and then the message button opens the chat with bob. After each change
 * the server's blocked flag is checked through ContactsTest.contactOf.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.util.Const;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static ch.dalnelin.privatalk.ContactsTest.contactOf;
import static ch.dalnelin.privatalk.LaunchApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContactDetailsActionsTest extends StandInTest {

    @Test
    public void blockHidesMessagingAndUnblockedBobCanBeMessaged() throws Exception {

        Activity details = ContactsTest.details("Bob Brandt");
        TextView block = details.findViewById(R.id.lytBlockUnblock);
        View send = details.findViewById(R.id.btnSend);
        waitFor("bob can be messaged", () -> send.isShown() && block.isShown());

        // The latest dialog before the click is kept, so the wait can tell a newly shown
        // confirmation from an older dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        block.performClick();
        waitFor("block confirmation", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // isShown requires the view and all its parents to be visible, so a hidden parent also
        // counts as no message button.
        waitFor("blocked: no message button, unblock offered", () -> !send.isShown()
                && details.getString(R.string.unblock).contentEquals(block.getText()));
        assertTrue(contactOf("bob", "alice.pt").get("blocked").getAsBoolean());

        // Unblocking shows no confirmation, so the wait follows the click directly.
        block.performClick();
        waitFor("unblocked: message button back", () -> send.isShown() && details.getString(R.string.block).contentEquals(block.getText()));
        assertTrue(!contactOf("bob", "alice.pt").get("blocked").getAsBoolean());

        send.performClick();
        Activity chat = LaunchApp.follow(details, 15_000);
        assertTrue(chat.getClass().getName(), chat instanceof MessageListActivity);
        Object id = chat.getIntent().getSerializableExtra(Const.CHAT_ID);
        // "bob.pt" as the chat's sips confirms the opened chat is the one with bob.
        assertEquals("bob.pt", LaunchApp.api("alice", "chats", "details", "id", id).get("sips").getAsString());
    }
}
