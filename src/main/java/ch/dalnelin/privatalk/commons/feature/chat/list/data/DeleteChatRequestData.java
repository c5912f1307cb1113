/*
 * Extends DeleteAllChatsRequestData with a chat id under the key id. It keeps the same ("chats",
 * "delete") pair, sip and deviceid, and differs only by that extra field.
 */
package ch.dalnelin.privatalk.commons.feature.chat.list.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class DeleteChatRequestData extends DeleteAllChatsRequestData {

    @JsonProperty("id")
    @SerializedName("id")
    private final String chatId;

    public DeleteChatRequestData(String sip, String chatId, String deviceId) {

        super(sip, deviceId);

        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }
}
