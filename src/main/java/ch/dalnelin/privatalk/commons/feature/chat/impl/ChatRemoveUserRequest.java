/*
 * Immutable body that removes a member from a chat: the acting sip and device, the chat id, and
 * the removed member's sip and full name, written as "removesip" and "fullname". There is no
 * toString override, so logging it shows the default Object form.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ChatRemoveUserRequest {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;
    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final long chatId;
    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;
    @JsonProperty("fullname")
    @SerializedName("fullname")
    private final String fullName;
    @JsonProperty("removesip")
    @SerializedName("removesip")
    private final String removeSip;

    /**
     * Four of the five parameters are Strings; the order sip, chatId, deviceId, fullName,
     * removeSip must be kept, since swapped String arguments still compile.
     */
    public ChatRemoveUserRequest(String sip, long chatId, String deviceId, String fullName, String removeSip) {
        this.sip = sip;
        this.chatId = chatId;
        this.deviceId = deviceId;
        this.fullName = fullName;
        this.removeSip = removeSip;
    }

    public long getChatId() {
        return chatId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getRemoveSip() {
        return removeSip;
    }

    public String getSip() {
        return sip;
    }
}
