package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to "messages" / "new": the server's id for the message and the sender's account id.
 */
public class SendMessageResponseData {

    @JsonProperty("messageid")
    @SerializedName("messageid")
    private Long messageId;

    @JsonProperty("accountid")
    @SerializedName("accountid")
    private Long accountId;

    public Long getMessageId() {

        return messageId;
    }

    public Long getAccountId() {

        return accountId;
    }
}
