/*
 * Describes a shared file announced through a chat message. It records the account, chat and
 * message ids, the file-share JSON, an orig value, the device id, and the sender and recipient
 * usernames. The message constructor fills these from custom headers and the message addresses.
 * The package-private no-argument constructor and the setters let the parcel reader rebuild an
 * instance.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class FileShareNotification {

    private Long accountId;
    private Long chatId;
    private Long messageId;
    private String deviceId;
    private String fileShareJson;
    private String orig;
    private String sip;
    private String toSip;
    private String pendingid;

    FileShareNotification() {

        deviceId = null;
        sip = null;
        accountId = null;
        chatId = null;
        fileShareJson = null;
        messageId = null;
        orig = null;
        pendingid = null;
    }

    public FileShareNotification(ChatMessage message) {

        // Fields are assigned in order inside one try block. If any step throws, the exception is
        // logged and reported to Crashlytics, the fields already set keep their values, and the
        // rest stay null. For example, a non-numeric X-PT-ChatId leaves deviceId, sip and
        // accountId set, and chatId onward null.
        try {

            deviceId = message.getCustomHeader("X-PT-DeviceId");
            // sip is taken from the sender address and toSip from the recipient address, using the
            // username part of each.
            sip = message.getFromAddress().getUsername();
            // A missing or non-numeric header makes Long.parseLong throw, which stops the
            // remaining assignments.
            accountId = Long.parseLong(message.getCustomHeader("X-PT-AccountId"));
            chatId = Long.parseLong(message.getCustomHeader("X-PT-ChatId"));
            fileShareJson = message.getCustomHeader("X-PT-FileShare");
            messageId = Long.parseLong(message.getCustomHeader("X-PT-MessageId"));
            orig = message.getCustomHeader("X-PT-Orig");
            toSip = message.getToAddress().getUsername();
            pendingid = null;

        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            Console.error(e);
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

    public String getFileShareJson() {

        return fileShareJson;
    }

    public Long getMessageId(){
        return messageId;
    }

    public String getOrig() {

        return orig;
    }

    public String getPendingId (){
        return pendingid;
    }

    public String getSip() {

        return sip;
    }

    public String getToSip() {
        return toSip;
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

    public void setFileShareJson(String fileshare){

        fileShareJson = fileshare;
    }

    public void setMessageId(Long messid){
        messageId = messid;
    }

    public void setOrig(String orig){
        this.orig = orig;
    }

    public void setSip(String sip) {

        this.sip = sip;
    }

    public void setToSip(String tosip){

        toSip = tosip;
    }
}
