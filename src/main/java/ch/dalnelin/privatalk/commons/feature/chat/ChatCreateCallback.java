/*
 * Listener notified after a chat is created, with its multi-chat flag, ids, sip and owner.
 */
package ch.dalnelin.privatalk.commons.feature.chat;

import java.util.UUID;

public interface ChatCreateCallback {

    void onChatCreated(boolean isMultiChat, long dbId, UUID uuid, String sip, String owner);
}
