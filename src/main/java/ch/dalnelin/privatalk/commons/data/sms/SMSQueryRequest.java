/*
 * Request body for an SMS query, sent as JSON with the keys number, sip, deviceid and owner under
 * both Jackson and Gson; the values "sms" and "query" are passed to RequestData.
 */
package ch.dalnelin.privatalk.commons.data.sms;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class SMSQueryRequest extends RequestData {

    @JsonProperty("number")
    @SerializedName("number")
    private final String number;

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    @JsonProperty("owner")
    @SerializedName("owner")
    private final String owner;

    public SMSQueryRequest(String number, String sip, String deviceId) {

        super("sms", "query");

        this.number = number;
        this.sip = sip;
        this.deviceId = deviceId;
        // owner is not a constructor argument; it always mirrors sip.
        this.owner = sip;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public String getNumber() {

        return number;
    }

    public String getOwner() {

        return owner;
    }

    public String getSip() {

        return sip;
    }
}
