/*
 * Holds the fields of an upload-share response, mapped from lowercase JSON keys for both Jackson
 * and Gson, and passes the session id on to ResponseData.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data

import ch.dalnelin.privatalk.commons.rest.data.response.ResponseData

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * sessionId is a plain parameter, not a property, so this class only hands it to the ResponseData
 * constructor.
 */
class UploadShareResponseData(

    sessionId: String?,

    @JsonProperty("messageid")
    @SerializedName("messageid")
    val messageId: Long? = 0,

    @JsonProperty("accountid")
    @SerializedName("accountid")
    val accountId: Long? = 0,

    @JsonProperty("fileshareid")
    @SerializedName("fileshareid")
    val fileShareId: String? = "",

    @JsonProperty("filekey")
    @SerializedName("filekey")
    val fileKey: String? = ""

) : ResponseData(sessionId)
