/*
 * Immutable body for deleting one chat on one device; Jackson or Gson writes sip, chat id and
 * device id as "sip", "chatid" and "deviceid". It carries no RequestData routing pair, and
 * toString lists the three values for logging.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ChatDeleteRequest {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;
    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final long chatId;
    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    public ChatDeleteRequest(String sip, long chatId, String deviceId) {

        this.sip = sip;
        this.chatId = chatId;
        this.deviceId = deviceId;
    }

    public long getChatId() {

        return chatId;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public String getSip() {

        return sip;
    }

    @NonNull
    @Override
    public String toString() {

        // Example: sip "a", chatId 7, deviceId "d" gives ChatDeleteRequest{sip='a', chatId=7,
        // deviceId='d'}.
        final StringBuilder sb = new StringBuilder("ChatDeleteRequest{");

        sb.append("sip='").append(sip).append('\'');
        sb.append(", chatId=").append(chatId);
        sb.append(", deviceId='").append(deviceId).append('\'');
        sb.append('}');

        return sb.toString();
    }
}
