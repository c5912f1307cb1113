/*
 * Reports the outcome of the SMS add dialog: a cancel, or an invitee with its invited flag.
 */
package ch.dalnelin.privatalk.feature.chat;

import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;

public interface AddBySMSDialogCallback {

    void onCancel();

    void onInvitee(PhonebookInvitee invitee, boolean invited);
}
