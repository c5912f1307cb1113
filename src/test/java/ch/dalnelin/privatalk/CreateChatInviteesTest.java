/*
 * Tests the e-mail invitee route of chat creation. The add-invitee dialog is already showing when
 * the screen opens; it takes a name and an address, and the menu then creates the chat, whose full
 * names the server must report. Further tests check that the dialog still fills the list after the
 * activity is rebuilt from saved state, and that pressing back reaches the callback's onCancel.
 * Routing, dialog lookup and recreation use CreateChatTest's helpers.
 */
package ch.dalnelin.privatalk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import ch.dalnelin.privatalk.activity.CreateChatInviteesActivity;
import ch.dalnelin.privatalk.activity.dialog.AddInviteeDialog;
import ch.dalnelin.privatalk.activity.message.MessageListActivity;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.AddInviteeDialogCallback;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateChatInviteesTest extends StandInTest {

    @Test
    public void emailRouteInvitesByEmail() throws Exception {

        Activity create = CreateChatTest.route(R.id.create_chat_invitees_btn);
        assertTrue(create.getClass().getName(), create instanceof CreateChatInviteesActivity);

        Dialog add = CreateChatTest.dialog((FragmentActivity) create).getDialog();
        ((EditText) add.findViewById(R.id.first_name)).setText("Dora");
        ((EditText) add.findViewById(R.id.last_name)).setText("Diaz");
        ((EditText) add.findViewById(R.id.account_email)).setText("dora@example.org");
        add.findViewById(R.id.add).performClick();
        // Running the main looper lets the work posted by the click finish before the menu item
        // reads the invitee list.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(create).clickMenuItem(R.id.action_create_chat);

        Activity opened = LaunchApp.follow(create, 15_000);
        assertTrue(opened.getClass().getName(), opened instanceof MessageListActivity);
        Object id = opened.getIntent().getSerializableExtra(Const.CHAT_ID);
        assertEquals("Dora Diaz", LaunchApp.api("alice", "chats", "details", "id", id).get("fullnames").getAsString());
    }

    @Test
    public void recreatedDialogAddsTheInvitee() throws Exception {

        Activity create = CreateChatTest.route(R.id.create_chat_invitees_btn);

        // The dialog found after this is the one restored on the rebuilt activity, so the count of
        // 1 below shows that its callback reaches the new screen's list.
        FragmentActivity again = CreateChatTest.recreated(create);

        Dialog add = CreateChatTest.dialog(again).getDialog();
        ((EditText) add.findViewById(R.id.first_name)).setText("Dora");
        ((EditText) add.findViewById(R.id.last_name)).setText("Diaz");
        ((EditText) add.findViewById(R.id.account_email)).setText("dora@example.org");
        add.findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) again.findViewById(R.id.create_chat_invitees_list)).getAdapter().getCount());
    }

    @Test
    public void backOnTheDialogTellsItsCallback() throws Exception {

        FragmentActivity create = (FragmentActivity) CreateChatTest.route(R.id.create_chat_invitees_btn);
        // A one-element array lets the anonymous callback set a flag that the test can read
        // afterwards.
        boolean[] cancelled = {false};
        AddInviteeDialog dialog = new AddInviteeDialog(new AddInviteeDialogCallback() {

            @Override
            public void onCancel() {

                cancelled[0] = true;
            }

            @Override
            public void onInvitee(PhonebookInvitee invitee) {

            }
        }, create);
        dialog.show(create.getSupportFragmentManager(), "back");
        // The fragment creates its Dialog only once the looper runs, and getDialog below needs
        // that Dialog.
        shadowOf(Looper.getMainLooper()).idle();

        // Back is pressed on the Dialog itself, so the test checks the dialog's own cancel path
        // and not the activity's.
        dialog.getDialog().onBackPressed();
        assertTrue(cancelled[0]);
    }
}
