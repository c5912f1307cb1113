/*
 * Response for an invite-based chat that adds its own "chatid" field to CreateChatResponseData.
 * The constructor passes both values only to the parent, so this field stays 0 until setChatid or
 * a deserializer fills it.
 */
package ch.dalnelin.privatalk.commons.feature.chat.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class CreateMailChatResponseData extends CreateChatResponseData {

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private long chatid;

    public CreateMailChatResponseData(String pendingId, Long chatId) {
        super(pendingId, chatId);
    }

    public long getChatid() {

        return chatid;
    }

    public void setChatid(long chatid) {

        this.chatid = chatid;
    }
}
