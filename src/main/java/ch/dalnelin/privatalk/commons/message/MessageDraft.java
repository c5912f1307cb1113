/*
 * Immutable draft holding a message text and the ID of a quoted message, with Jackson and Gson
 * both mapping the fields to the same JSON names.
 */
package ch.dalnelin.privatalk.commons.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class MessageDraft {

    public MessageDraft(String messgageText, Long messageID) {

        this.messageText = messgageText;
        this.quoteMessageID = messageID;
    }

    @JsonProperty("messageText")
    @SerializedName("messageText")
    private final String messageText;

    /**
     * Never returns null; a missing text reads as "", unlike getQuoteMessageID, which may return
     * null.
     */
    public String getMessageText() {

        if (messageText != null) {

            return messageText;
        }

        return "";
    }

    @JsonProperty("quoteMessageID")
    @SerializedName("quoteMessageID")
    private final Long quoteMessageID;

    public Long getQuoteMessageID() {

        return quoteMessageID;
    }
}
