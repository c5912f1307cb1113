package ch.dalnelin.privatalk.commons.feature.chat.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to "chats" / "new": the new chat's id and the pending id the request carried.
 */
public class CreateChatResponseData {

    @JsonProperty("pendingid")
    @SerializedName("pendingid")
    private String pendingId;

    @JsonProperty("id")
    @SerializedName("id")
    private Long chatId;

    public CreateChatResponseData(String pendingId, Long chatId) {

        this.pendingId = pendingId;
        this.chatId = chatId;
    }

    /**
     * A missing id reads as 0.
     */
    public long getId() {

        return chatId != null ? chatId : 0;
    }
}
