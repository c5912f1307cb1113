/*
 * Request body for blocking or unblocking a contact, one class for both actions, sending sip,
 * contact id and device id under "sip", "id" and "deviceid".
 */
package ch.dalnelin.privatalk.commons.feature.contact.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactBlockUnblockRequestData extends RequestData {

    @SerializedName("sip")
    @JsonProperty("sip")
    private final String sip;

    @SerializedName("id")
    @JsonProperty("id")
    private final String contactId;

    @SerializedName("deviceid")
    @JsonProperty("deviceid")
    private final String deviceId;

    public ContactBlockUnblockRequestData(boolean block, String sip, String contactId, String deviceId) {

        // The boolean picks the action: true sends "block" and false sends "unblock"; nothing else
        // in the body changes.
        super("contacts", block ? "block" : "unblock");

        this.sip = sip;
        this.contactId = contactId;
        this.deviceId = deviceId;
    }

    public String getContactId() {

        return contactId;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public String getSip() {

        return sip;
    }
}
