/*
 * Request body for a logout call: it passes "logout" with a null second argument to RequestData
 * and sends only the SIP account under "sip".
 */
package ch.dalnelin.privatalk.commons.feature.home.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class LogoutRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    public LogoutRequestData(String sip) {

        super("logout", null);

        this.sip = sip;
    }

    public String getSip() {
        return sip;
    }
}
