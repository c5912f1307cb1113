/*
 * Request body asking for the details of one chat. It is tagged with the ("chats", "details") pair
 * kept by RequestData and carries the chat id under the key id and the sip value under sip, for
 * both Jackson and Gson.
 */
package ch.dalnelin.privatalk.commons.feature.chat.list.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ChatDetailsRequestData extends RequestData {

    @JsonProperty("id")
    @SerializedName("id")
    private final Long chatId;

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    public ChatDetailsRequestData(String sip, Long chatId) {

        super("chats", "details");

        this.chatId = chatId;
        this.sip = sip;
    }

    public Long getChatId() {
        return chatId;
    }

    public String getSip() {
        return sip;
    }
}
