/*
 * Immutable body that names a chat for a sip, written as "sip" and "chatid", with a toString for
 * logging.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ChatDetailsRequest {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;
    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final long chatId;

    public ChatDetailsRequest(String sip, long chatId) {

        this.sip = sip;
        this.chatId = chatId;
    }

    public long getChatId() {
        return chatId;
    }

    public String getSip() {
        return sip;
    }

    @NonNull
    @Override
    public String toString() {

        // The log label is ChatDetailRequest, so sip "a" and chatId 7 print as
        // ChatDetailRequest{sip='a', chatId=7}; log searches must use that text.
        final StringBuilder sb = new StringBuilder("ChatDetailRequest{");

        sb.append("sip='").append(sip).append('\'');
        sb.append(", chatId=").append(chatId);
        sb.append('}');

        return sb.toString();
    }
}
