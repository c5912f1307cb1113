/*
 * Gson-mapped holder of MessageDraft entries keyed by Long; it starts empty but the field is
 * nullable.
 */
package ch.dalnelin.privatalk.activity.message

import ch.dalnelin.privatalk.commons.message.MessageDraft
import com.google.gson.annotations.SerializedName

data class Drafts(

    @SerializedName(value = "drafts")
    var drafts: HashMap<Long, MessageDraft>? = hashMapOf<Long, MessageDraft>()
)
