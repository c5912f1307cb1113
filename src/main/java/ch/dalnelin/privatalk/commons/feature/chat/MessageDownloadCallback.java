/*
 * Listener for downloading a message's attachment: a start notice, progress as a long total, and a
 * final success flag with the attachment bytes.
 */
package ch.dalnelin.privatalk.commons.feature.chat;

import ch.dalnelin.privatalk.commons.data.MessageEntity;

public interface MessageDownloadCallback {

    void onMessageDownloaded(MessageEntity message,

                             boolean successful, byte[] attachment);

    void onMessageDownloadStarted(MessageEntity message);

    void onDownloadProgress(MessageEntity message, long total);
}
