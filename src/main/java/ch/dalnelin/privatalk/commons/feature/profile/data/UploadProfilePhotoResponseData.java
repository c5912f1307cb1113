/*
 * Response to a profile photo upload: a status handled by ResponseData, plus three image strings
 * under the same JSON keys that ProfilePhotoChangedNotification uses.
 */
package ch.dalnelin.privatalk.commons.feature.profile.data;

import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class UploadProfilePhotoResponseData extends ResponseData {

    @JsonProperty("img128")
    @SerializedName("img128")
    private final String img128;

    @JsonProperty("img256")
    @SerializedName("img256")
    private final String img256;

    @JsonProperty("img512")
    @SerializedName("img512")
    private final String img512;

    /**
     * All fields are final and there is no no-arg constructor, so values are set only here or by
     * the JSON mapper.
     */
    public UploadProfilePhotoResponseData(String status, String img128, String img256, String img512) {

        super(status);
        this.img128 = img128;
        this.img256 = img256;
        this.img512 = img512;
    }

    public String getImg128() {
        return img128;
    }

    public String getImg256() {
        return img256;
    }

    public String getImg512() {
        return img512;
    }
}
