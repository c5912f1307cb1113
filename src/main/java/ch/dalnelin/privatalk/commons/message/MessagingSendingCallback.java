/*
 * Abstract adapter over MessagingCallback whose 17 overrides are empty, so a subclass needs to
 * implement only the five methods left abstract: onMessageFailed, onMessageSent, onMessageCreated,
 * onUploadSent and onUploadFailed. Chat-list, chat-detail, chat-creation, deletion, region,
 * read-mark, download, upload-start and upload-progress events are ignored unless overridden.
 */
package ch.dalnelin.privatalk.commons.message;

import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;

import java.util.List;
import java.util.UUID;

public abstract class MessagingSendingCallback implements MessagingCallback {

    @Override
    public void onChatListReceived(List<ChatEntity> chats) {

    }

    @Override
    public void onChatListError(Throwable error) {

    }

    @Override
    public void onMessageDeleted(boolean isSuccess) {

    }

    @Override
    public void onMessageDeletionFailed(Exception ex) {

    }

    /**
     * Upload start and progress are dropped by default even though upload sent and failed stay
     * abstract, so a subclass that shows progress must override these two.
     */
    @Override
    public void onUploadStarted(MessageEntity message) {

    }

    @Override
    public void onUploadProgress(MessageEntity message, long bytesWritten) {

    }

    @Override
    public void onDownloadStarted(long messageId) {

    }

    @Override
    public void onDownloadProgress(MessageEntity message, long bytesRead) {

    }

    @Override
    public void onDownloadFailed(long messageId) {

    }

    @Override
    public void onDownloadCompleted(long messageId) {

    }

    @Override
    public void onRegionsListReceived(List<Region> regions) {

    }

    @Override
    public void onRegionsListError(Throwable error) {

    }

    @Override
    public void onChatDetailsError(Throwable error) {

    }

    @Override
    public void onChatDetailsReceived(ChatEntity chat) {

    }

    @Override
    public void onMessageMarked(MessageEntity message, boolean fromDownload) {

    }

    @Override
    public void onChatCreated(Long id, UUID chatContextId, String chatName) {

    }

    @Override
    public void onCreateChatError(Throwable error) {

    }
}
