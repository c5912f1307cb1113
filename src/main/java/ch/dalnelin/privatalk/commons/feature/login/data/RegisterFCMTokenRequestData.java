/*
 * Request body that registers a push token, passing "push" and "register" to RequestData. It sends
 * the SIP account, the token and the device id, plus type and sandbox, which every instance sets
 * to the string "0".
 */
package ch.dalnelin.privatalk.commons.feature.login.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class RegisterFCMTokenRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("token")
    @SerializedName("token")
    private final String token;

    @JsonProperty("type")
    @SerializedName("type")
    private final String type;

    @JsonProperty("sandbox")
    @SerializedName("sandbox")
    private final String sandbox;

    /**
     * The field is named deviceId but is serialized under the key "uuid"; the constructor's
     * deviceId argument fills it.
     */
    @JsonProperty("uuid")
    @SerializedName("uuid")
    private final String deviceId;

    public RegisterFCMTokenRequestData(String sip, String token, String deviceId) {

        super("push", "register");

        this.sip = sip;
        this.token = token;
        this.deviceId = deviceId;
        this.type = "0";
        this.sandbox = "0";
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSandbox() {
        return sandbox;
    }

    public String getSip() {
        return sip;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }
}
