/*
 * Holds one phonebook entry as a mutable data class that Gson and Jackson both map by the same
 * JSON keys.
 */
package com.dalrovia.commons.phonebook

import android.net.Uri
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

data class PhonebookContact @JsonCreator constructor(

    @SerializedName("name")
    @JsonProperty("name")
    var name: String? = null,

    @SerializedName("email")
    @JsonProperty("email")
    var email: List<String>? = ArrayList(),

    @SerializedName("phone")
    @JsonProperty("phone")
    var phone: List<String>? = ArrayList(),

    @SerializedName("avatar")
    @JsonProperty("avatar")
    var avatar: Uri? = null

) {

    /**
     * Recomputed on each read from the email and phone lists' text, so contacts with equal lists
     * share an id; name and avatar don't affect it.
     */
    val id: Long
        get() = ("$email$phone").hashCode().toLong()
}
