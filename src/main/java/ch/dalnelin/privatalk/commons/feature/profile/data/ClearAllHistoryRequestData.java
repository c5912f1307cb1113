/*
 * Request body for the history/clear operation, naming the account by sip and the device by
 * deviceId.
 */
package ch.dalnelin.privatalk.commons.feature.profile.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ClearAllHistoryRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private String sip;

    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private String deviceId;

    public ClearAllHistoryRequestData(String sip, String deviceId) {

        // This request uses the history group rather than accounts, even though it is sent through
        // AccountsService.
        super("history", "clear");
        this.sip = sip;
        this.deviceId = deviceId;
    }

    public String getSip() {
        return sip;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
