/*
 * Request body that deregisters a push-notification token: it passes "push" and "deregister" to
 * the RequestData constructor and sends the SIP account and the token under the keys "sip" and
 * "token".
 */
package ch.dalnelin.privatalk.commons.feature.home.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class DeregisterPushNotificationTokenRequest extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("token")
    @SerializedName("token")
    private final String token;

    public DeregisterPushNotificationTokenRequest(String sip, String token) {

        super("push", "deregister");

        this.sip = sip;
        this.token = token;
    }

    public String getSip() {
        return sip;
    }

    public String getToken() {
        return token;
    }
}
