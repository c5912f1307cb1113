/*
 * One queued message with its text, a path and a chat UUID, given the same JSON names for Gson and
 * Jackson so both read and write identical fields.
 */
package ch.dalnelin.privatalk.activity.message

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class MessageListActivityQueuedItem(

    @SerializedName(value = "text")
    @JsonProperty(value = "text")
    var text: String,

    @SerializedName(value = "path")
    @JsonProperty(value = "path")
    var path: String,

    @SerializedName(value = "chatIdentifier")
    @JsonProperty(value = "chatIdentifier")
    var chatIdentifier: UUID
)
