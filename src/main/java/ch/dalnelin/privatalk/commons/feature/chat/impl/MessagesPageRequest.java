/*
 * Immutable request body for one page of a chat's messages, using the same wire names for Jackson
 * and Gson: sip, startid and chatid. The two constructors differ only in the start id. The
 * two-argument one leaves it null, and the three-argument one boxes the given long.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class MessagesPageRequest {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("startid")
    @SerializedName("startid")
    private final Long startId;

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final long chatId;

    public MessagesPageRequest(String sip, long chatId) {

        this.sip = sip;
        this.chatId = chatId;
        this.startId = null;
    }

    public MessagesPageRequest(String sip, long chatId, long startId) {

        this.sip = sip;
        this.chatId = chatId;
        this.startId = startId;
    }

    public long getChatId() {
        return chatId;
    }

    public String getSip() {
        return sip;
    }

    /**
     * This is null when the object was built without a start id, so callers must check it before
     * unboxing.
     */
    public Long getStartId() {
        return startId;
    }

    @Override
    @NonNull
    public String toString() {

        return "MessagesObtainRequest{" +
                "sip='" + sip + '\'' +
                ", startId=" + startId +
                ", chatId=" + chatId +
                '}';
    }
}
