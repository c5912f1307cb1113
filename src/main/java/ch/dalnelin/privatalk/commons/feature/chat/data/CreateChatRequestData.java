/*
 * Immutable request that opens a chat from a sip, a device id and a contact list. Jackson or Gson
 * writes it under the annotated keys "sip", "deviceid", "contactids" and "pendingid", and the
 * constructor fixes the "chats"/"new" pair in RequestData.
 */
package ch.dalnelin.privatalk.commons.feature.chat.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class CreateChatRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;
    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;
    /**
     * Contact ids are held as one String rather than a collection, so several ids must already be
     * joined by the caller before construction.
     */
    @JsonProperty("contactids")
    @SerializedName("contactids")
    private final String contactIds;
    @JsonProperty("pendingid")
    @SerializedName("pendingid")
    private final String pendingId;

    public CreateChatRequestData(String sip, String deviceId, String contactIds, UUID pendingId) {

        super("chats", "new");

        this.sip = sip;
        this.deviceId = deviceId;
        this.contactIds = contactIds;
        // A null pendingId throws NullPointerException here, before the object exists; otherwise
        // the request keeps the 36-character hyphenated text form of the UUID.
        this.pendingId = pendingId.toString();
    }

    public String getSip() {
        return sip;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPendingId() {
        return pendingId;
    }

    public String getContactIds() {
        return contactIds;
    }
}
