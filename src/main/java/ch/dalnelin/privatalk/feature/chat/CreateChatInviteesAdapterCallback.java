/*
 * Notified after an invitee is removed from the create-chat list.
 */
package ch.dalnelin.privatalk.feature.chat;

public interface CreateChatInviteesAdapterCallback {

    void onInviteeRemoved();
}
