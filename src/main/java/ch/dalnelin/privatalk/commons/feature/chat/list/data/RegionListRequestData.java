/*
 * Request body tagged with the ("system", "smsregions") pair kept by RequestData. Its only payload
 * is the language value, sent under the key language for both Jackson and Gson.
 */
package ch.dalnelin.privatalk.commons.feature.chat.list.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class RegionListRequestData extends RequestData {

    @JsonProperty("language")
    @SerializedName("language")
    private final String language;

    public RegionListRequestData(String language) {

        super("system", "smsregions");

        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
}
