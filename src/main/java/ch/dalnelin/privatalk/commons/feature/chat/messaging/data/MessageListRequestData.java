package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.z_2;
import com.google.gson.annotations.SerializedName;

public class MessageListRequestData extends RequestData {

    @z_2("sip")
    @SerializedName("sip")
    private final String sip;

    @z_2("chatid")
    @SerializedName("chatid")
    private final Long chatId;

    /**
     * Takes chatId before sip, the reverse of most requests here. It shares "messages"/"list" with
     * MessagePageRequestData.
     */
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
