/*
 * Request body for deleting a contact under group "contacts" and action "delete", sending sip,
 * contact id and device id under "sip", "id" and "deviceid".
 */
package ch.dalnelin.privatalk.commons.feature.contact.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactDeleteRequestData extends RequestData {

    @SerializedName("sip")
    @JsonProperty("sip")
    private final String sip;

    /**
     * The Java field is contactId but the wire key is "id", the same key used by the block and
     * details requests.
     */
    @SerializedName("id")
    @JsonProperty("id")
    private final String contactId;

    @SerializedName("deviceid")
    @JsonProperty("deviceid")
    private final String deviceId;

    public ContactDeleteRequestData(String sip, String contactId, String deviceId) {

        super("contacts", "delete");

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
