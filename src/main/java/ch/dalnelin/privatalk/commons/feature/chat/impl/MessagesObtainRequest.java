package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.O_2;

import com.fasterxml.jackson.annotation.z_2;
import com.google.gson.annotations.SerializedName;

/**
 * Request body for fetching up to limit messages of one chat. Each key is declared once for
 * Jackson and once for Gson; keep the two names equal.
 */
public class MessagesObtainRequest {

    @z_2("sip")
    @SerializedName("sip")
    private final String sip;

    @z_2("chatid")
    @SerializedName("chatid")
    private final long chatId;

    @z_2("limit")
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
    @O_2
    public String toString() {

        return "MessagesObtainRequest{" +
                "sip='" + sip + '\'' +
                ", chatId=" + chatId +
                ", limit=" + limit +
                '}';
    }
}
