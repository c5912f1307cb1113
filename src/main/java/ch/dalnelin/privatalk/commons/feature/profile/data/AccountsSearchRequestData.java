/*
 * Request body for the accounts/search operation, holding the caller's sip, the search text and a
 * result limit.
 */
package ch.dalnelin.privatalk.commons.feature.profile.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class AccountsSearchRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    /**
     * The search text goes out under the JSON key "string", not "query".
     */
    @JsonProperty("string")
    @SerializedName("string")
    private final String query;

    @JsonProperty("limit")
    @SerializedName("limit")
    private final String limit;

    /**
     * Parameters come as query then sip. Both are Strings, so swapping them still compiles.
     */
    public AccountsSearchRequestData(String query, String sip) {

        super("accounts", "search");

        this.query = query;
        this.sip = sip;
        // The limit is always "1" and has no setter.
        this.limit = String.valueOf(1);
    }

    public String getLimit() {
        return limit;
    }

    public String getQuery() {
        return query;
    }

    public String getSip() {
        return sip;
    }
}
