/*
 * Single-method callback taking a message ID and its entity, passed to IMessaging send overloads.
 */
package ch.dalnelin.privatalk.commons.message;

import annotations.FieldKeep;

import ch.dalnelin.privatalk.commons.data.MessageEntity;

public interface MessageSendingOfflineAction {

    void onOffline(long messageID, @FieldKeep MessageEntity message);
}
