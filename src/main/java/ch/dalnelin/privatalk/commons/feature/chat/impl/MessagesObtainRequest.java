/*
 * Immutable request body naming a chat by its id, the sip value, and how many messages to return.
 * The annotations give Jackson and Gson the same wire names, so the JSON keys are sip, chatid and
 * limit whichever serializer writes it. toString echoes all three fields.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class MessagesObtainRequest {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final long chatId;

    @JsonProperty("limit")
    @SerializedName("limit")
    private final int limit;

    public MessagesObtainRequest(String sip, long chatId, int limit) {

        this.sip = sip;
        this.chatId = chatId;
        this.limit = limit;
    }

    public long getChatId() {

        return chatId;
    }

    public int getLimit() {
        return limit;
    }

    public String getSip() {

        return sip;
    }

    @Override
    @NonNull
    public String toString() {

        return "MessagesObtainRequest{" +
                "sip='" + sip + '\'' +
                ", chatId=" + chatId +
                ", limit=" + limit +
                '}';
    }
}
