/*
 * Data object carrying three image strings under the JSON keys img128, img256 and img512. Jackson
 * or Gson can read it, and its Parcelable wrapper can pass it through an Android Parcel.
 */
package ch.dalnelin.privatalk.commons.feature.profile.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * BEAN serialization means the wrapper builds the object with the no-arg constructor and fills it
 * through the setters, so renaming or removing them breaks parceling.
 */
@Parcel(Parcel.Serialization.BEAN)
public class ProfilePhotoChangedNotification {

    @JsonProperty("img128")
    @SerializedName("img128")
    private String img128;

    @JsonProperty("img256")
    @SerializedName("img256")
    private String img256;

    @JsonProperty("img512")
    @SerializedName("img512")
    private String img512;

    public ProfilePhotoChangedNotification(String img128, String img256, String img512) {

        this.img128 = img128;
        this.img256 = img256;
        this.img512 = img512;
    }

    public ProfilePhotoChangedNotification() {

        this.img128 = null;
        this.img256 = null;
        this.img512 = null;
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

    public void setImg128(String img128) {
        this.img128 = img128;
    }

    public void setImg256(String img256) {
        this.img256 = img256;
    }

    public void setImg512(String img512) {
        this.img512 = img512;
    }
}
