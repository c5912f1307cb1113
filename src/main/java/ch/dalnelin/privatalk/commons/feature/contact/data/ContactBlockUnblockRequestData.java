package ch.dalnelin.privatalk.commons.feature.contact.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.z_2;
import com.google.gson.annotations.SerializedName;

public class ContactBlockUnblockRequestData extends RequestData {

    @SerializedName("sip")
    @z_2("sip")
    private final String sip;

    /**
     * The contact id goes out under the key "id", not "contactid".
     */
    @SerializedName("id")
    @z_2("id")
    private final String contactId;

    @SerializedName("deviceid")
    @z_2("deviceid")
    private final String deviceId;

    /**
     * One class serves both actions; the flag picks "block" or "unblock" as the second superclass
     * argument.
     */
    public ContactBlockUnblockRequestData(boolean block, String sip, String contactId, String deviceId) {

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
