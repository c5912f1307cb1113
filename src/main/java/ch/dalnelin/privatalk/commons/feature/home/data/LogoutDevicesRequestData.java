/*
 * Request body that logs devices out: it passes "devices" and "logout" to RequestData and sends
 * the SIP account, the device id under the key "deviceid", and a scope string.
 */
package ch.dalnelin.privatalk.commons.feature.home.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class LogoutDevicesRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    @JsonProperty("scope")
    @SerializedName("scope")
    private final String scope;

    public LogoutDevicesRequestData(String sip, String deviceId, boolean all) {

        super("devices", "logout");

        this.sip = sip;
        this.deviceId = deviceId;
        // The boolean becomes the scope text "all" when true and "other" when false; for example,
        // all=false sends scope "other".
        this.scope = all ? "all" : "other";
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getScope() {
        return scope;
    }

    public String getSip() {
        return sip;
    }
}
