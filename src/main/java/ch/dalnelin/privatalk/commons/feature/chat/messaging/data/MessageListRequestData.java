/*
 * Request body tagged with the ("messages", "list") pair kept by RequestData, sending sip and
 * chatid with no start id or limit. The constructor takes the chat id before sip.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class MessageListRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final Long chatId;

    public MessageListRequestData(Long chatId, String sip) {

        super("messages", "list");

        this.sip = sip;
        this.chatId = chatId;
    }

    public Long getChatId() {
        return chatId;
    }

    public String getSip() {
        return sip;
    }
}
