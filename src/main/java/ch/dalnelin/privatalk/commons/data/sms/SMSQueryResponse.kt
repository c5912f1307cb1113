/*
 * Response payload for an SMS query: it adds a status string, named status for both Jackson and
 * Gson, to the data it passes to ResponseData.
 */
package ch.dalnelin.privatalk.commons.data.sms

import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

class SMSQueryResponse(

    data: String? = "",

    @JsonProperty("status")
    @SerializedName("status")
    val status: String? = ""

) : ResponseData(data)
