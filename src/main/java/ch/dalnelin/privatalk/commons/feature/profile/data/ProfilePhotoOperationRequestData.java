/*
 * Request body for profile image operations, carrying the account's sip.
 */
package ch.dalnelin.privatalk.commons.feature.profile.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ProfilePhotoOperationRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    public ProfilePhotoOperationRequestData(String sip, boolean reset) {

        // reset true selects "reset" and false selects "upload", both under the profileimage
        // group.
        super("profileimage", reset ? "reset" : "upload");
        this.sip = sip;
    }

    public String getSip() {
        return sip;
    }
}
