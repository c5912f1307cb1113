/*
 * Describes one region entry read from JSON by Gson or Jackson: its region code, country code,
 * title, a pattern and a length. The fields have no setters, so their values come from
 * deserialization and are otherwise null. As an Entity it reports its kind as "region".
 */
package ch.dalnelin.privatalk.commons.data;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.dalrovia.commons.data.model.entity.Entity;
import com.dalrovia.commons.obtain.Obtain;

public class Region extends Entity {

    @SerializedName("region")
    @JsonProperty("region")
    private String region;

    @SerializedName("countrycode")
    @JsonProperty("countrycode")
    private String countryCode;

    @SerializedName("title")
    @JsonProperty("title")
    private String title;

    /**
     * Read from the JSON key "format" but stored and returned as regex.
     */
    @SerializedName("format")
    @JsonProperty("format")
    private String regex;

    /**
     * Kept as text rather than a number, so callers must parse it before any numeric comparison.
     */
    @SerializedName("length")
    @JsonProperty("length")
    private String length;

    @JsonCreator
    public Region() {
    }

    public String getCountryCode() {

        return countryCode;
    }

    /**
     * Each call builds a new supplier, and every one it returns yields the fixed kind "region".
     */
    @NonNull
    @Override
    protected Obtain<String> getEntityKind() {

        return () -> "region";
    }

    public String getLength() {

        return length;
    }

    public String getRegex() {

        return regex;
    }

    public String getRegion() {

        return region;
    }

    public String getTitle() {

        return title;
    }
}
