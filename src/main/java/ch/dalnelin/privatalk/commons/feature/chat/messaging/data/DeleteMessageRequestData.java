/*
 * Request body tagged with the ("messages", "delete") pair kept by RequestData, carrying sip,
 * deviceid, chatid and messageid.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class DeleteMessageRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final String chatId;

    @JsonProperty("messageid")
    @SerializedName("messageid")
    private final String messageId;

    /**
     * Takes the chat and message ids as primitive longs and stores their decimal text. For
     * example, chatId 42 and messageId 1001 are serialized as the strings "42" and "1001", and the
     * getters return those strings rather than numbers.
     */
    public DeleteMessageRequestData(String sip, String deviceId, long chatId, long messageId) {

        super("messages", "delete");

        this.sip = sip;
        this.deviceId = deviceId;
        this.chatId = String.valueOf(chatId);
        this.messageId = String.valueOf(messageId);
    }

    public String getChatId() {
        return chatId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSip() {
        return sip;
    }
}
