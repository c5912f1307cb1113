/*
 * Email variant of the invitee screen. It gives InviteesActivityBase the email title, extra and
 * request code, and opens AddInviteeDialog for typed addresses. Each invitee is added at once with
 * no further check, and the collected set goes to Messaging as an email chat.
 */
package ch.dalnelin.privatalk.activity;

import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.dialog.AddInviteeDialog;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.AddInviteeDialogCallback;

import com.dalrovia.commons.logging.Console;

import java.util.Set;

/**
 * Collects email invitees (typed or picked from the address book) and creates a chat with them.
 */
public class CreateChatInviteesActivity extends InviteesActivityBase implements AddInviteeDialogCallback {

    public CreateChatInviteesActivity() {

        super(R.string.create_chat_invitees, Const.EXTRA_EMAIL, AddInviteeDialog.PICK_FROM_ADDRESS_BOOK_REQUEST_CODE);
    }

    @Override
    protected DialogFragment newAddInviteeDialog() {

        return new AddInviteeDialog(this, this);
    }

    @Override
    protected void onPicked(String firstname, String lastname, String address, Uri photo) {

        // The address fills the third constructor slot and the fourth stays empty; picked and
        // typed invitees both end up in onInvitee.
        onInvitee(new PhonebookInvitee(firstname, lastname, address, "", photo));
    }

    @Override
    protected void createChat(Set<PhonebookInvitee> invitees) {

        Messaging.INSTANCE.createEmailChat(invitees);
    }

    @Override
    public void onInvitee(PhonebookInvitee invitee) {

        Console.log("Invitee added: %s", invitee.getEmail());

        addInvitee(invitee);
    }
}
