/*
 * Holds a message's optional content string. Jackson can create it, with content defaulting to the
 * empty string, or it can be read from a Gson tree map.
 */
package ch.dalnelin.privatalk.commons.data

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

class MessageEntityBundle @JsonCreator constructor(

    @JsonProperty("content")
    content: String? = ""
) {

    @SerializedName("content")
    var content: String? = content

    /**
     * A missing key here leaves content null rather than the empty string.
     */
    @Throws(ClassCastException::class)
    constructor(map: LinkedTreeMap<String, Any>) : this() {

        content = map["content"]?.toString()
    }
}
