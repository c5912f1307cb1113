/*
 * Builds a notification from an incoming chat message by reading the sender and recipient user
 * names, the read state and several X-PT custom headers, then URL-decodes the message body as
 * UTF-8. Failures while reading headers are reported and logged rather than thrown. Fields set
 * before such a failure keep their values and the rest stay at their defaults. Getters and setters
 * expose every field so the Parcelable wrapper can copy them.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;

import java.net.URLDecoder;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class MessageNotification {

    private Long accountId = null;
    private Long chatId = null;
    private Long messageId = null;
    private String orig = null;
    private String sip = null;
    private String toSip = null;
    private String deviceId = null;
    private String text = null;
    /**
     * There is no initializer, so this is false unless the constructor or setRead sets it.
     */
    private boolean isRead;

    public MessageNotification() {}

    public MessageNotification(ChatMessage chatMessage) {
        // Assignments run in order. For example, if X-PT-ChatId is missing, sip, deviceId and
        // accountId are already set, while chatId, messageId, orig, toSip and isRead keep their
        // defaults.
        try {
            this.sip = chatMessage.getFromAddress().getUsername();
            this.deviceId = chatMessage.getCustomHeader("X-PT-DeviceId");
            this.accountId = Long.parseLong(chatMessage.getCustomHeader("X-PT-AccountId"));
            this.chatId = Long.parseLong(chatMessage.getCustomHeader("X-PT-ChatId"));
            this.messageId = Long.parseLong(chatMessage.getCustomHeader("X-PT-MessageId"));

            String origString = chatMessage.getCustomHeader("X-PT-Orig");
            this.orig = origString;

            this.toSip = chatMessage.getToAddress().getUsername();
            this.isRead = chatMessage.isRead();
        }
        catch ( Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Console.error(e);
        }

        // A null message also lands in the catch above through a NullPointerException; this check
        // then gives text an empty string instead of dereferencing the message again.
        if (chatMessage == null || TextUtils.isEmpty(chatMessage.getText())) {
            this.text = "";
        }
        else {
            try {
                // URLDecoder turns plus signs into spaces and percent sequences into characters,
                // so 'hi%20there+x' becomes 'hi there x'. Malformed escapes throw, and the raw
                // text is kept.
                String decodedString = URLDecoder.decode(chatMessage.getText(), "UTF-8");
                this.text = decodedString;
            }
            catch ( Exception e)
            {
                Console.warning("MessageNotification: Received message text '%s' cannot be decoded as UTF-8!", chatMessage.getText());
                this.text = chatMessage.getText();
            }
        }
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getChatId() {
        return chatId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public String getOrig() {
        return orig;
    }

    public String getSip() {
        return sip;
    }

    public String getText() {
        return text;
    }

    public String getToSip() {
        return toSip;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setChatId(Long chatId) {
        this.chatId = chatId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public void setOrig(String orig) {
        this.orig = orig;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public void setSip(String sip) {
        this.sip = sip;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setToSip(String toSip) {
        this.toSip = toSip;
    }
}
