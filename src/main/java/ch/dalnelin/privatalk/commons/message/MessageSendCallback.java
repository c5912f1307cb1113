/*
 * Relays the stages of sending one message to host.sendCallback and logs each stage with the
 * message text. Upload start, progress and ready events pass straight through. On the final
 * onMessageSent event, the per-call OnObtain receives the delivery flag first, and then the host
 * is told the same outcome.
 */
package ch.dalnelin.privatalk.commons.message;

import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.MessageSentCallback;
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareResponseData;

import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import retrofit2.Call;

class MessageSendCallback implements MessageSentCallback {

    final String message;
    final MessagingHost host;
    final OnObtain<Boolean> callback;

    MessageSendCallback(MessagingHost messagingHost, String message, OnObtain<Boolean> callback) {

        this.host = messagingHost;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void onMessageUploadStarted(MessageEntity in) {

        Console.log("%s %s %s", "Sending message :: Messaging ::",
                "UPLOAD STARTED :: message = ", message);

        host.sendCallback.onMessageUploadStarted(in);
    }

    @Override
    public void onUploadProgress(MessageEntity in, long bytesWritten) {

        // Progress is forwarded without logging, unlike the other stages.
        host.sendCallback.onUploadProgress(in, bytesWritten);
    }

    @Override
    public void onMessageUploadReady(MessageEntity in, Call<UploadShareResponseData> uploadCall) {

        Console.log("%s %s %s", "Sending message :: Messaging ::",
                "UPLOAD READY :: message = ", message);

        host.sendCallback.onMessageUploadReady(in, uploadCall);
    }

    @Override
    public void onMessageSent(MessageEntity messageEntity, boolean delivered) {

        // The caller's callback runs before the host listener, so it already has its result if the
        // host listener throws.
        callback.onCompleted(delivered);

        // Both branches pass the same flag to the host and differ only in log level and text.
        if (delivered) {

            Console.log("%s %s %s", "Sending message :: Messaging ::",
                    "END :: message = ", message);

            host.sendCallback.onMessageSent(messageEntity, true);

        } else {

            Console.error("%s %s %s", "Sending message :: Messaging ::",
                    "FAILURE :: message = ", message);

            host.sendCallback.onMessageSent(messageEntity, false);
        }
    }
}
