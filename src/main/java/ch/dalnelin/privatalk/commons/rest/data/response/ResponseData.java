/*
 * Holds the nullable result string of a server reply; Jackson binds it through the constructor
 * parameter, Gson through the field annotation.
 */
package ch.dalnelin.privatalk.commons.rest.data.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public class ResponseData {

    @Nullable
    @SerializedName("result")
    private final String result;

    public ResponseData(@Nullable @JsonProperty("result") String result) {

        this.result = result;
    }

    @Nullable
    public final String getResult() {

        return result;
    }
}
