/*
 * Lets a caller ask for a message to be sent again, together with its attached file share.
 */
package ch.dalnelin.privatalk.feature.chat;

import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;

public interface MessageRetryCallback {

    void resendMessage(MessageEntity messageEntity, FileShareEntity file);
}
