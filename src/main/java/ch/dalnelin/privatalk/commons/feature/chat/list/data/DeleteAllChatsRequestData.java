/*
 * Request body tagged with the ("chats", "delete") pair kept by RequestData, carrying sip and
 * deviceid. DeleteChatRequestData extends this class, so a change to these keys or to the pair
 * also changes that request.
 */
package ch.dalnelin.privatalk.commons.feature.chat.list.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class DeleteAllChatsRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    public DeleteAllChatsRequestData(String sip, String deviceId) {

        super("chats", "delete");

        this.sip = sip;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSip() {
        return sip;
    }
}
