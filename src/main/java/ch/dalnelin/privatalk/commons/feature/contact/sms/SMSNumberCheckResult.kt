/*
 * Carries the outcome of an SMS number check and turns its status code into a user-facing message
 * from string resources.
 */
package ch.dalnelin.privatalk.commons.feature.contact.sms

import android.content.Context

import ch.dalnelin.privatalk.commons.R as Resources

import com.google.gson.annotations.SerializedName

data class SMSNumberCheckResult(

    @SerializedName("success")
    val success: Boolean? = false,

    @SerializedName("status")
    val status: String? = ""

) {
    fun getStatusMessage(ctx: Context): String {

        // Status "0" or "norecord" gives the no-record text and "2" the opted-out text; any other
        // status, null included, yields an empty string, so success status "1" shows no message.
        return when (status) {

            "0", "norecord" -> ctx.getString(
                Resources.string.sms_validation_failure_no_record
            )

            "2" -> ctx.getString(
                Resources.string.sms_validation_failure_opted_out
            )

            else -> ""
        }
    }
}
