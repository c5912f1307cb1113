/*
 * Immutable request body tagged with the ("chats", "reduce") pair kept by RequestData. It carries
 * five strings, each under the lowercase key its annotations give: sip, deviceid, chatid, fullname
 * and remove. The constructor stores them exactly as passed, with no check or conversion.
 */
package ch.dalnelin.privatalk.commons.feature.chat.list.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class RemoveUserFromChatRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final String chatId;

    @JsonProperty("fullname")
    @SerializedName("fullname")
    private final String fullName;

    @JsonProperty("remove")
    @SerializedName("remove")
    private final String remove;

    /**
     * The argument order is sip, deviceId, chatId, fullName, remove. All five are Strings, so
     * swapping two of them still compiles.
     */
    public RemoveUserFromChatRequestData(
            String sip, String deviceId, String chatId, String fullName, String remove) {

        super("chats", "reduce");

        this.sip = sip;
        this.deviceId = deviceId;
        this.chatId = chatId;
        this.fullName = fullName;
        this.remove = remove;
    }

    public String getChatId() {
        return chatId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getRemove() {
        return remove;
    }

    public String getSip() {
        return sip;
    }
}
