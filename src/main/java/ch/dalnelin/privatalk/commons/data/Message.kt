/*
 * Represents a chat message read from the API under lowercase keys by Jackson or Gson. The message
 * field holds either plain text or a file-share object. When the fileshare flag is set,
 * getFileShareDescriptor turns that payload into a FileShareDescriptor, whether it arrived as a
 * JSON string, an already parsed map or something else. getMessage renders the payload as text,
 * and getUniqueIdentification combines it with the creation minute to build a key. Only the
 * deleted state, the file-share flag and the sender names have setters.
 */
package ch.dalnelin.privatalk.commons.data

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.dalrovia.commons.data.model.entity.Entity
import com.dalrovia.commons.obtain.Obtain

import java.util.Date

class Message @JsonCreator constructor() : Entity() {

    @JsonProperty("accountid")
    @SerializedName("accountid")
    private var accountId: Long? = null

    @JsonProperty("datecreated")
    @SerializedName("datecreated")
    private var dateCreated: Date? = null

    @JsonProperty("dateread")
    @SerializedName("dateread")
    private var dateRead: Date? = null

    @JsonProperty("deleted")
    @SerializedName("deleted")
    private var deleted: Int? = null

    /**
     * This flag gates getFileShareDescriptor. getFileShare and isFileShare both return it.
     */
    @JsonProperty("fileshare")
    @SerializedName("fileshare")
    private var fileShare = false

    @JsonProperty("isRead")
    @SerializedName("isRead")
    private var isRead: Boolean = false

    @JsonProperty("message")
    @SerializedName("message")
    // API returns either a String (plain text) or an Object (file share info)
    private var message: Any? = null

    @JsonProperty("pendingid")
    @SerializedName("pendingid")
    private var pendingId: String? = null

    @JsonProperty("quote")
    @SerializedName("quote")
    private var quote: Long? = null

    @JsonProperty("firstname")
    @SerializedName("firstname")
    private var senderFirstName: String? = null

    @JsonProperty("name")
    @SerializedName("name")
    private var senderName: String? = null

    fun getAccountId() = accountId

    fun getDateCreated() = dateCreated

    fun getDateRead() = dateRead

    fun getDeleted() = deleted

    override fun getEntityKind(): Obtain<String> = object : Obtain<String> {
        override fun obtain(): String = "message"
    }

    fun getFileShare() = fileShare

    @JsonIgnore
    fun getFileShareDescriptor(): FileShareDescriptor? {

        // When the flag is false the payload is not inspected, even if it looks like a file share.
        if (!fileShare) {

            return null
        }

        try {

            return when (message) {

                is String -> {

                    // fileshare=true but message contains JSON string
                    Gson().fromJson(message as String, FileShareDescriptor::class.java)
                }

                is Map<*, *> -> {

                    // Message was automatically deserialized as Map - convert to FileShareDescriptor
                    val descriptor = FileShareDescriptor()

                    // Only the lowercase keys are read here, with no camelCase alternates and no
                    // duration, unlike FileShareEntity's map constructor.
                    @Suppress("UNCHECKED_CAST")
                    val messageMap = message as Map<String, Any?>

                    descriptor.filename = messageMap["filename"]?.toString()
                    descriptor.fileShareId = messageMap["fileshareid"]?.toString()
                    // A missing or non-numeric size gives 0. A parsed double such as 512.0 becomes
                    // 512.
                    descriptor.size = (messageMap["filesize"] as? Number)?.toLong() ?: 0L
                    descriptor.key = messageMap["key"]?.toString()
                    descriptor.mimeType = messageMap["mimetype"]?.toString()

                    descriptor
                }

                else -> {

                    // Try to parse as JSON if it's not a String or Map
                    Gson().fromJson(message.toString(), FileShareDescriptor::class.java)
                }
            }

        } catch (e: Exception) {

            // A malformed JSON string, or a value that cannot be converted, gives null, the same
            // result as for a message that is not a file share.
            return null
        }
    }

    /**
     * A map payload is rendered with its toString form, such as {filename=a.pdf}, not as JSON.
     */
    fun getMessage() = when (message) {

        is String -> message as String

        else -> message?.toString()
    }

    fun getPendingId() = pendingId

    fun getQuote() = quote

    fun getSenderFirstName() = senderFirstName

    fun getSenderName() = senderName

    /**
     * The deprecated Date getters return years since 1900, a 0-based month and the day of the month,
     * in the default time zone. So 14:05 on 3 January 2024, with
     * text "hi" gives "124.0.3.14.5.hi". Messages with the same text in the same minute get the
     * same value, and a null date gives 0.0.0.0.0.
     */
    fun getUniqueIdentification() = StringBuilder()
        .append(dateCreated?.year ?: 0)
        .append('.')
        .append(dateCreated?.month ?: 0)
        .append('.')
        .append(dateCreated?.date ?: 0)
        .append('.')
        .append(dateCreated?.hours ?: 0)
        .append('.')
        .append(dateCreated?.minutes ?: 0)
        .toString()
        .let {

            // The text is trimmed, so leading or trailing spaces do not change the key. A null
            // message uses "no_text".
            StringBuilder().append(it)
                .append('.')
                .append(getMessage()?.trim() ?: "no_text").toString()
        }

    fun isFileShare() = fileShare

    fun isRead() = isRead

    fun setDeleted(deleted: Int?) {

        this.deleted = deleted
    }

    fun setFileShare(fileShare: Boolean) {

        this.fileShare = fileShare
    }

    fun setSenderFirstName(senderFirstName: String?) {

        this.senderFirstName = senderFirstName
    }

    fun setSenderName(senderName: String?) {

        this.senderName = senderName
    }
}
