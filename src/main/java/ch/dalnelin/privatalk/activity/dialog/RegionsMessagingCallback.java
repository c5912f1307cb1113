/*
 * Forwards the region list delivered by the messaging layer into an AddInviteeBySMSDialog's
 * spinner, and ignores every other messaging event through empty methods.
 */
package ch.dalnelin.privatalk.activity.dialog;

import android.os.Handler;
import android.os.Looper;

import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;

import java.util.List;
import java.util.UUID;

/**
 * Holds a strong reference to its dialog, so the dialog must unregister it (as onDestroy does) to
 * be released.
 */
class RegionsMessagingCallback implements MessagingCallback {

    final AddInviteeBySMSDialog dialog;

    RegionsMessagingCallback(AddInviteeBySMSDialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void onRegionsListReceived(List<Region> regionsList) {

        // The list may be delivered off the main thread, and setRegions changes adapter contents,
        // so the update is posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {

            // Clears and refills the existing list object rather than replacing it, so
            // getRegionByName searches the same list that the spinner titles come from.
            dialog.regionList.clear();
            dialog.regionList.addAll(regionsList);
            dialog.setRegions(dialog.getRegionsTitles(dialog.regionList));
        });
    }

    @Override
    public void onChatListReceived(List<ChatEntity> chats) {

    }

    @Override
    public void onChatListError(Throwable throwable) {

    }

    @Override
    public void onChatDetailsReceived(ChatEntity chat) {

    }

    @Override
    public void onChatDetailsError(Throwable throwable) {

    }

    @Override
    public void onChatCreated(Long chatId, UUID id, String name) {

    }

    @Override
    public void onCreateChatError(Throwable throwable) {

    }

    @Override
    public void onMessageSent(MessageEntity message) {

    }

    @Override
    public void onMessageFailed(MessageEntity message) {

    }

    @Override
    public void onMessageCreated(MessageEntity message) {

    }

    @Override
    public void onMessageMarked(MessageEntity message, boolean fromDownload) {

    }

    @Override
    public void onMessageDeleted(boolean deleted) {

    }

    @Override
    public void onMessageDeletionFailed(Exception exception) {

    }

    @Override
    public void onUploadStarted(MessageEntity message) {

    }

    @Override
    public void onUploadProgress(MessageEntity message, long progress) {

    }

    @Override
    public void onUploadSent(MessageEntity message) {

    }

    @Override
    public void onUploadFailed(MessageEntity message, long uploadId) {

    }

    @Override
    public void onDownloadStarted(long downloadId) {

    }

    @Override
    public void onDownloadProgress(MessageEntity message, long progress) {

    }

    @Override
    public void onDownloadCompleted(long downloadId) {

    }

    @Override
    public void onDownloadFailed(long downloadId) {

    }

    /**
     * A failed region request leaves the spinner with whatever list it last showed.
     */
    @Override
    public void onRegionsListError(Throwable throwable) {

    }
}
