/*
 * Listener contract for messaging events: chat lists, chat details and creation, message sending,
 * deletion and read marks, upload and download progress, and region lists. Implementers must
 * handle every method, and MessagingSendingCallback supplies empty bodies for all but five of
 * them.
 */
package ch.dalnelin.privatalk.commons.message;

import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;

import java.util.List;
import java.util.UUID;

public interface MessagingCallback {

    void onChatListReceived(List<ChatEntity> chats);

    void onChatListError(Throwable error);

    void onMessageFailed(MessageEntity message);

    void onMessageDeleted(boolean success);

    void onMessageDeletionFailed(Exception ex);

    void onMessageSent(MessageEntity message);

    void onMessageCreated(MessageEntity messageEntity);

    void onMessageMarked(MessageEntity message, boolean fromDownload);

    void onUploadSent(MessageEntity message);

    void onUploadStarted(MessageEntity message);

    /**
     * Upload progress reports bytesWritten and download progress reports bytesRead, both as long
     * values alongside the entity.
     */
    void onUploadProgress(MessageEntity message, long bytesWritten);

    void onUploadFailed(MessageEntity message, long attempt);

    /**
     * Download start, failure and completion identify the message only by its long ID, while
     * download progress passes the full entity.
     */
    void onDownloadStarted(long messageId);

    void onDownloadProgress(MessageEntity message, long bytesRead);

    void onDownloadFailed(long messageId);

    void onDownloadCompleted(long messageId);

    void onRegionsListReceived(List<Region> regions);

    void onRegionsListError(Throwable error);

    void onChatDetailsError(Throwable error);

    void onChatDetailsReceived(ChatEntity chat);

    void onChatCreated(Long id, UUID chatContextId, String chatName);

    void onCreateChatError(Throwable error);
}
