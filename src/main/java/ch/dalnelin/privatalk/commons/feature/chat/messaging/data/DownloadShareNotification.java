/*
 * Mutable bean with a nullable message id (null until set) and an integer progress (0 until set).
 * DownloadShareNotification$$Parcelable copies these two fields through their getters and setters.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class DownloadShareNotification {

    private boolean done;
    private Long messageId = null;
    private int progress = 0;

    public DownloadShareNotification() {
    }

    public Long getMessageId() {
        return messageId;
    }

    public int getProgress() {
        return progress;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
