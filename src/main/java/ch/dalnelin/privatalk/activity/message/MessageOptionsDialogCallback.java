/*
 * Lets the message options dialog report that Reply was chosen.
 */
package ch.dalnelin.privatalk.activity.message;

public interface MessageOptionsDialogCallback {

    void onReplyOptionClicked();
}
