/*
 * Declares one callback, onViewReleased, with no arguments and no result.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder;

public interface MessageViewHolderViewCallback {

    void onViewReleased();
}
