/*
 * Carries chats and file shares under the JSON names chats and shares for both Jackson and Gson,
 * and defaults each to an empty container.
 */
package ch.dalnelin.privatalk.commons.data.storage

import ch.dalnelin.privatalk.commons.data.storage.entities.Chats
import ch.dalnelin.privatalk.commons.data.storage.entities.FileShares

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

open class SekurDataDTO(

    @JsonProperty("chats")
    @SerializedName("chats")
    var chats: Chats = Chats(),

    @JsonProperty("shares")
    @SerializedName("shares")
    var shares: FileShares = FileShares()
) {

    /**
     * Builds from a Gson tree map; an entry that is missing or is not a LinkedTreeMap fails at its
     * cast.
     */
    @Throws(ClassCastException::class)
    constructor(
        treeMap: LinkedTreeMap<String, Any>

    ) : this(
        chats = SekurData.convertChats(treeMap["chats"] as LinkedTreeMap<String, Any>),
        shares = SekurData.convertShares(treeMap["shares"] as LinkedTreeMap<String, Any>)
    )
}
