/*
 * Request body for adding a contact: the superclass gets group "contacts" and action "new", and
 * the four fields are written under lower-case keys by both Gson and Jackson annotations.
 */
package ch.dalnelin.privatalk.commons.feature.contact.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactAddRequestData extends RequestData {

    @SerializedName("sip")
    @JsonProperty("sip")
    private final String sip;

    @SerializedName("deviceid")
    @JsonProperty("deviceid")
    private final String deviceId;

    @SerializedName("owner")
    @JsonProperty("owner")
    private final String owner;

    @SerializedName("accountid")
    @JsonProperty("accountid")
    private final String accountId;

    public ContactAddRequestData(String accountId, String sip, String deviceId) {

        super("contacts", "new");

        this.accountId = accountId;
        this.sip = sip;
        this.deviceId = deviceId;
        // owner has no constructor parameter; it always gets the same value as sip, so both keys
        // carry the same string.
        this.owner = sip;
    }

    public String getAccountId() {

        return accountId;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public String getOwner() {

        return owner;
    }

    public String getSip() {

        return sip;
    }
}
