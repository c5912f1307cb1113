/*
 * Adds phone invitees to the invitee list kept by InviteesActivityBase and starts an SMS chat with
 * the collected set. The dialog is given this activity as its callback. Typed entries come back
 * through onInvitee together with their US flag. A contact picked from the address book arrives
 * through onPicked, which works out the flag with PhoneNumberUtil. Non-US numbers are added at
 * once, while US numbers wait for the SMSNumberChecker result.
 */
package ch.dalnelin.privatalk.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.activity.dialog.AddInviteeBySMSDialog;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;
import ch.dalnelin.privatalk.commons.feature.contact.sms.SMSNumberCheckResult;
import ch.dalnelin.privatalk.commons.feature.contact.sms.SMSNumberChecker;
import ch.dalnelin.privatalk.commons.message.Messaging;
import ch.dalnelin.privatalk.commons.util.Const;
import ch.dalnelin.privatalk.feature.chat.AddBySMSDialogCallback;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import java.util.Set;

/**
 * Collects SMS invitees (region and number, or picked from the address book) and creates a chat
 * with them. US numbers are checked with the server first, which knows opted-out numbers.
 */
public class CreateChatBySMSActivity extends InviteesActivityBase implements AddBySMSDialogCallback {

    public CreateChatBySMSActivity() {

        // Passes the title, the extra that carries the picked phone number, and the address book
        // request code to the base class.
        super(R.string.create_chat_by_sms, Const.EXTRA_PHONE, AddInviteeBySMSDialog.PICK_FROM_ADDRESS_BOOK_REQUEST_CODE);
    }

    @Override
    protected DialogFragment newAddInviteeDialog() {

        return new AddInviteeBySMSDialog(this, this);
    }

    @Override
    protected void onPicked(String firstname, String lastname, String address, Uri photo) {

        // The address fills the fourth constructor slot and the third stays empty, the reverse of
        // the email screen.
        onInvitee(new PhonebookInvitee(firstname, lastname, "", address, photo), PhoneNumberUtil.isUSANumber(address));
    }

    @Override
    protected void createChat(Set<PhonebookInvitee> invitees) {

        Messaging.INSTANCE.createSMSChat(invitees);
    }

    @Override
    public void onInvitee(PhonebookInvitee invitee, boolean isUSA) {

        if (!isUSA) {

            addSMSInvitee(invitee);

            return;
        }

        new SMSNumberChecker(this).check(invitee.getSms(), new OnObtain<SMSNumberCheckResult>() {

            @Override
            public void onCompleted(SMSNumberCheckResult result) {

                // Both outcomes are posted to Executor.UI before the list is touched or a toast is
                // shown.
                Executor.UI.execute(() -> {

                    // A null result, or a success value other than TRUE (null included), counts as
                    // a rejection, and the invitee is not added.
                    if (result != null && Boolean.TRUE.equals(result.getSuccess())) {

                        addSMSInvitee(invitee);

                    } else {

                        String message = result != null ? result.getStatusMessage(CreateChatBySMSActivity.this) : "";

                        // The status message from the result is shown when there is one; otherwise
                        // the generic invalid-number text is shown.
                        Toast.makeText(CreateChatBySMSActivity.this,
                                TextUtils.isEmpty(message) ? getString(R.string.invalid_phone_number) : message,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Throwable error) {

                // When the check fails, the invitee is not added and only a general error is
                // shown.
                Console.error(error);

                Executor.UI.execute(() -> Toast.makeText(CreateChatBySMSActivity.this,
                        R.string.general_error, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void addSMSInvitee(PhonebookInvitee invitee) {

        Console.log("SMS invitee added: %s", invitee.getSms());

        addInvitee(invitee);
    }
}
