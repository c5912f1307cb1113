/*
 * Describes a poll request to the REST layer, serialized with keys sip and date by Jackson or
 * Gson.
 */
package ch.dalnelin.privatalk.commons.feature.polling

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

class PollingRequestData(

    @JsonProperty("sip")
    @SerializedName("sip")
    val sip: String,

    @JsonProperty("date")
    @SerializedName("date")
    val date: String

) : RequestData("data", "poll") {

    /**
     * Runs after the RequestData constructor, so it replaces whatever access value the superclass
     * set.
     */
    init {
        access = ACCESS_TOKEN_DEFAULT
    }
}
