/*
 * Single-method listener told whether extending a chat succeeded.
 */
package ch.dalnelin.privatalk.commons.feature.chat;

public interface ExtendChatCallback {

    void onChatExtended(boolean successful);
}
