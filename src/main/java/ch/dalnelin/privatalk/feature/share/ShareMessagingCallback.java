/*
 * Listens to Messaging for the share screen and reacts only to the outcome of chat creation.
 * Success opens the new chat with the pending file and text; failure shows a toast. Either way the
 * activity is then finished. Both handlers post to the main looper, so the UI and activity work
 * runs on the main thread whichever thread delivers the event. Every other event has an empty
 * body.
 */
package ch.dalnelin.privatalk.feature.share;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.R;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.message.MessagingCallback;
import ch.dalnelin.privatalk.navigation.Navigator;

import java.util.List;
import java.util.UUID;

class ShareMessagingCallback implements MessagingCallback {

    /**
     * Supplies the activity, file and text through the adapter's package-private fields.
     */
    final ShareAdapter adapter;

    ShareMessagingCallback(ShareAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Download, upload, message, chat list and region events do not concern the share screen and
     * are ignored.
     */
    @Override
    public void onDownloadStarted(long chatId) {

    }

    @Override
    public void onDownloadFailed(long chatId) {

    }

    @Override
    public void onDownloadCompleted(long chatId) {

    }

    @Override
    public void onDownloadProgress(@NonNull MessageEntity msg, long bytesDownloaded) {

    }

    @Override
    public void onUploadProgress(@NonNull MessageEntity msg, long bytesUploaded) {

    }

    @Override
    public void onUploadFailed(@NonNull MessageEntity msg, long bytesUploaded) {

    }

    @Override
    public void onUploadStarted(@NonNull MessageEntity msg) {

    }

    @Override
    public void onUploadSent(@NonNull MessageEntity msg) {

    }

    @Override
    public void onMessageSent(@NonNull MessageEntity msg) {

    }

    @Override
    public void onMessageCreated(@NonNull MessageEntity msg) {

    }

    @Override
    public void onMessageFailed(@NonNull MessageEntity msg) {

    }

    @Override
    public void onMessageDeleted(boolean success) {

    }

    @Override
    public void onMessageDeletionFailed(Exception e) {

    }

    @Override
    public void onChatDetailsError(Throwable e) {

    }

    @Override
    public void onChatListReceived(@NonNull List<ChatEntity> chats) {

    }

    @Override
    public void onChatListError(Throwable e) {

    }

    @Override
    public void onChatDetailsReceived(@NonNull ChatEntity chat) {

    }

    @Override
    public void onCreateChatError(Throwable e) {

        // The toast uses the application context because the activity is finished right after. If
        // the activity is already finishing, no toast is shown.
        new Handler(Looper.getMainLooper()).post(() -> {

            if (!adapter.context.isFinishing()) {
                Toast.makeText(adapter.context.getApplicationContext(),
                        R.string.share_activity_error,
                        Toast.LENGTH_SHORT).show();
                adapter.context.finish();
            }
        });
    }

    @Override
    public void onChatCreated(Long chatId, UUID uuid, String caption) {

        // Opens the home activity with the new chat id plus the pending file and text; uuid and
        // caption are not used here. Navigation is not guarded, only finish is.
        new Handler(Looper.getMainLooper()).post(() -> {

            Navigator.startHomeActivity(adapter.context, chatId, adapter.file, adapter.text);

            if (!adapter.context.isFinishing()) {
                adapter.context.finish();
            }
        });
    }

    @Override
    public void onMessageMarked(@NonNull MessageEntity msg, boolean fromDownload) {

    }

    @Override
    public void onRegionsListReceived(@NonNull List<Region> regions) {

    }

    @Override
    public void onRegionsListError(Throwable error) {

    }
}
