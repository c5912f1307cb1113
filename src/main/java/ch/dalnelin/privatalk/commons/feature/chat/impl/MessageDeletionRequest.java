/*
 * Immutable body that deletes one message from one chat for a sip on a given device, written as
 * "sip", "deviceid", "chatid" and "messageid", with a toString for logging.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class MessageDeletionRequest {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;
    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;
    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final long chatId;
    @JsonProperty("messageid")
    @SerializedName("messageid")
    private final long messageId;

    /**
     * chatId and messageId are adjacent long parameters, so swapping them still compiles and would
     * target the wrong message; keep the order sip, deviceId, chatId, messageId.
     */
    public MessageDeletionRequest(String sip, String deviceId, long chatId, long messageId) {

        this.sip = sip;
        this.deviceId = deviceId;
        this.chatId = chatId;
        this.messageId = messageId;
    }

    public long getChatId() {

        return chatId;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public long getMessageId() {

        return messageId;
    }

    public String getSip() {

        return sip;
    }

    @NonNull
    @Override
    public String toString() {

        // Example: sip "a", deviceId "d", chatId 7, messageId 9 give
        // MessageDeletionRequest{sip='a', deviceId='d', chatId=7, messageId=9}.
        final StringBuilder sb = new StringBuilder("MessageDeletionRequest{");

        sb.append("sip='").append(sip).append('\'');
        sb.append(", deviceId='").append(deviceId).append('\'');
        sb.append(", chatId=").append(chatId);
        sb.append(", messageId=").append(messageId);
        sb.append('}');

        return sb.toString();
    }
}
