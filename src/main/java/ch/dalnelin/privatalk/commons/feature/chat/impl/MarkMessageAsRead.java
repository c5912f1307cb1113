/*
 * Immutable body that marks one message in a chat as read for a sip, written as "sip", "chatid"
 * and "messageid", with a toString for logging.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class MarkMessageAsRead {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;
    /**
     * Both ids are boxed Long, so they may be null; Gson by default leaves null fields out, while
     * Jackson by default writes them as JSON null.
     */
    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final Long chatId;
    @JsonProperty("messageid")
    @SerializedName("messageid")
    private final Long messageId;

    public MarkMessageAsRead(String sip, Long chatId, Long messageId) {

        this.sip = sip;
        this.chatId = chatId;
        this.messageId = messageId;
    }

    public Long getChatId() {
        return chatId;
    }

    public Long getMessageId() {

        return messageId;
    }

    public String getSip() {

        return sip;
    }

    @NonNull
    @Override
    public String toString() {

        // Lists messageId before chatId, e.g. MarkMessageAsRead{sip='a', messageId=9, chatId=7}.
        final StringBuilder sb = new StringBuilder("MarkMessageAsRead{");

        sb.append("sip='").append(sip).append('\'');
        sb.append(", messageId=").append(messageId);
        sb.append(", chatId=").append(chatId);
        sb.append('}');

        return sb.toString();
    }
}
