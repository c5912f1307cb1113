/*
 * Implements MessagingCallback's send, mark, upload and download events shown here as empty
 * methods, so a subclass overrides only the events it needs. The class is abstract and is used
 * only through such a subclass.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder;

import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;

abstract public class MessageViewHolderMessagingCallback implements MessagingCallback {

    @Override
    public void onMessageSent(MessageEntity message) {
    }

    @Override
    public void onMessageFailed(MessageEntity message) {
    }

    @Override
    public void onMessageMarked(MessageEntity message, boolean fromDownload) {
    }

    @Override
    public void onUploadSent(MessageEntity message) {
    }

    @Override
    public void onUploadFailed(MessageEntity message, long chatDataId) {
    }

    @Override
    public void onDownloadCompleted(long chatDataId) {
    }

    @Override
    public void onDownloadFailed(long chatDataId) {
    }
}
