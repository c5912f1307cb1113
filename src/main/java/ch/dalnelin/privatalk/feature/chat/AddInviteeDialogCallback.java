/*
 * Reports the outcome of the add-invitee dialog: a cancel, or the chosen invitee.
 */
package ch.dalnelin.privatalk.feature.chat;

import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;

public interface AddInviteeDialogCallback {

    void onCancel();

    void onInvitee(PhonebookInvitee invitee);
}
