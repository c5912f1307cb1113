/*
 * Request body for the chat list, tagged with the ("chats", "list") pair kept by RequestData. Its
 * only payload is the sip value, serialized under the key sip.
 */
package ch.dalnelin.privatalk.commons.feature.chat.list.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ChatListRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    public ChatListRequestData(String sip) {

        super("chats", "list");

        this.sip = sip;
    }

    public String getSip() {
        return sip;
    }
}
