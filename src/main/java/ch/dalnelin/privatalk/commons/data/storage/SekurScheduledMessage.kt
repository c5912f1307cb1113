/*
 * Holds one scheduled chat message, mapped by Jackson and Gson to the same JSON keys, or built
 * from a Gson LinkedTreeMap through the secondary constructor.
 */
package ch.dalnelin.privatalk.commons.data.storage

import android.net.Uri
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

/**
 * The defaults of 0 and empty string apply only when a caller omits those arguments. The tree-map
 * constructor passes null for absent keys, turns a chatId of 42.0 into 42L, and parses uri text
 * into a Uri.
 */
data class SekurScheduledMessage @JsonCreator constructor(
    @JsonProperty("chatId")
    @SerializedName("chatId")
    var chatId: Long?,
    @JsonProperty("quoteId")
    @SerializedName("quoteId")
    var quoteId: Long? = 0,
    @JsonProperty("message")
    @SerializedName("message")
    var message: String?,
    @JsonProperty("file")
    @SerializedName("file")
    var file: String? = "",
    @JsonProperty("uri")
    @SerializedName("uri")
    var uri: Uri? = null,
) {
    // Gson decodes JSON numbers inside a LinkedTreeMap as Double
    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : this(
        chatId = (treeMap["chatId"] as Double).toLong(),
        quoteId = (treeMap["quoteId"] as Double?)?.toLong(),
        message = treeMap["message"] as String?,
        file = treeMap["file"] as String?,
        uri = (treeMap["uri"] as String?)?.let { Uri.parse(it) }
    )
}
