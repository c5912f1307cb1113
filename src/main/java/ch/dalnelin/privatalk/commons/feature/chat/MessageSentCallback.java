/*
 * Listener for sending a message: upload start, the upload Call, progress, and a final success
 * flag.
 */
package ch.dalnelin.privatalk.commons.feature.chat;

import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareResponseData;

import retrofit2.Call;

public interface MessageSentCallback {

    void onMessageSent(MessageEntity message, boolean successful);

    void onMessageUploadStarted(MessageEntity message);

    /**
     * Receives the Call that ChatsService.uploadShare returns, letting the listener execute or
     * cancel the upload.
     */
    void onMessageUploadReady(MessageEntity message, Call<UploadShareResponseData> upload);

    void onUploadProgress(MessageEntity message, long progress);
}
