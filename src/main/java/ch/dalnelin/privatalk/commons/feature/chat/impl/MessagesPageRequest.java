package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.O_2;

import com.fasterxml.jackson.annotation.z_2;
import com.google.gson.annotations.SerializedName;

public class MessagesPageRequest {

    @z_2("sip")
    @SerializedName("sip")
    private final String sip;

    /**
     * Boxed so the two-argument constructor can leave it null, meaning no start id. In that case
     * toString prints "startId=null".
     */
    @z_2("startid")
    @SerializedName("startid")
    private final Long startId;

    @z_2("chatid")
    @SerializedName("chatid")
    private final long chatId;

    public MessagesPageRequest(String sip, long chatId) {

        this.sip = sip;
        this.chatId = chatId;
        this.startId = null;
    }

    /**
     * The long argument is autoboxed, so a startId given here is never null.
     */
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

    public Long getStartId() {
        return startId;
    }

    @Override
    @O_2
    public String toString() {

        return "MessagesObtainRequest{" +
                "sip='" + sip + '\'' +
                ", startId=" + startId +
                ", chatId=" + chatId +
                '}';
    }
}
