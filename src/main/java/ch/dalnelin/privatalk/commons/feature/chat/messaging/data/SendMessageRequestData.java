/*
 * Request body tagged with the ("messages", "new") pair kept by RequestData. It carries a chat id,
 * sip, device id, the message text, an optional quoted message id and a pending id, each under its
 * lowercase key for Jackson and Gson.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class SendMessageRequestData extends RequestData {

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final Long chatId;

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    @JsonProperty("message")
    @SerializedName("message")
    private final String message;

    @JsonProperty("quote")
    @SerializedName("quote")
    private Long quote = null;

    @JsonProperty("pendingid")
    @SerializedName("pendingid")
    private final String pendingId;

    public SendMessageRequestData(
            Long chatId, String sip, String deviceId, String message, Long quote, String pendingId) {

        super("messages", "new");

        this.chatId = chatId;
        this.sip = sip;
        this.deviceId = deviceId;
        this.message = message;
        this.pendingId = pendingId;

        // Only a positive quote is kept. Null, 0 or -5 leave the field null, while 42 is stored,
        // so passing 0 means no quote.
        if (quote != null && quote > 0) {

            this.quote = quote;
        }
    }

    public Long getChatId() {
        return chatId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMessage() {
        return message;
    }

    public String getPendingId() {
        return pendingId;
    }

    public Long getQuote() {
        return quote;
    }

    public String getSip() {
        return sip;
    }
}
