/*
 * Callback that receives one Linphone ChatMessage per handleMessage call.
 */
package ch.dalnelin.privatalk.commons.sip.handler;

import org.linphone.core.ChatMessage;

public interface MessageHandler {
    void handleMessage(ChatMessage message);
}
