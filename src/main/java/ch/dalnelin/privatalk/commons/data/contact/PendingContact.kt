/*
 * Immutable Gson-mapped record of email, names and sms, each defaulting to empty, compared by all
 * four values.
 */
package ch.dalnelin.privatalk.commons.data.contact

import com.google.gson.annotations.SerializedName

data class PendingContact(
    @SerializedName("email")
    val email: String? = "",
    @SerializedName("firstname")
    val firstname: String? = "",
    @SerializedName("lastname")
    val lastname: String? = "",
    @SerializedName("sms")
    val sms: String? = ""
)
