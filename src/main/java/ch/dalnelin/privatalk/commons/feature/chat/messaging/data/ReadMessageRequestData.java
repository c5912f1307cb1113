/*
 * Request body tagged with the ("messages", "read") pair kept by RequestData. It carries the sip
 * value and a message id, which is serialized under the plain key id.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ReadMessageRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("id")
    @SerializedName("id")
    private Long id;

    public ReadMessageRequestData(String sip, Long id) {

        super("messages", "read");

        this.sip = sip;
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getSip() {
        return sip;
    }
}
