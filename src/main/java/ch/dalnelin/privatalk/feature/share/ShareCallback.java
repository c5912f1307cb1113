/*
 * Notified by the share adapter just before it requests a chat for a chosen contact.
 */
package ch.dalnelin.privatalk.feature.share;

public interface ShareCallback {

    void onCreateChatTriggered();
}
