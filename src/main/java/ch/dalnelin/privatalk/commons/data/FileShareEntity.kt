/*
 * Holds the metadata of a shared file: its key, size, name, MIME type, audio duration, and owning
 * chat and message ids. It can be filled three ways: by Jackson through the annotated constructor
 * and the @JsonSetter alternates, by Gson through the @SerializedName fields, or from a Gson
 * LinkedTreeMap through the map constructor. The local File and progressPercentage are not taken
 * from payloads. getStorageFilename builds an on-disk name from filename, the extension found by
 * fileExtension, and the tail of fileShareId.
 */
package ch.dalnelin.privatalk.commons.data

import annotations.KeepField

import android.text.TextUtils

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.data.model.entity.Entity
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.Obtain

import java.io.File

import kotlin.jvm.Transient

class FileShareEntity : Entity {

    @JsonProperty("key")
    @SerializedName("key")
    @JvmField
    @KeepField
    var key: String? = null

    @JsonProperty("filesize")
    @SerializedName("filesize")
    @JvmField
    @KeepField
    var size: Long = 0

    @JsonProperty("chatId")
    @SerializedName("chatId")
    private var chatId: Long? = null

    @JsonProperty("filename")
    @SerializedName("filename")
    @JvmField
    @KeepField
    var filename: String? = null

    @JsonProperty("mimetype")
    @SerializedName("mimetype")
    @JvmField
    @KeepField
    var mimeType: String? = null

    @JsonProperty("duration")
    @SerializedName("duration")
    @JvmField
    @KeepField
    var duration: Int = 0

    @JsonProperty("messageId")
    @SerializedName("messageId")
    private var messageId: Long? = null

    @JsonProperty("fileshareid")
    @SerializedName("fileshareid")
    @JvmField
    @KeepField
    var fileShareId: String? = null

    @JsonCreator
    constructor() : super()

    @JsonCreator
    constructor(

        @JsonProperty("chatId")
        chatId: Long = 0L,

        @JsonProperty("id")
        id: Long = 0,

        @JsonProperty("key")
        key: String?,

        @JsonProperty("fileshareid")
        fileShareId: String?,

        @JsonProperty("filename")
        filename: String?,

        @JsonProperty("filesize")
        size: Long = 0,

        @JsonProperty("mimetype")
        mimeType: String?,

        @JsonProperty("duration")
        duration: Int = 0,

        @JsonProperty("progressPercentage")
        progressPercentage: Int = 0,

        @JsonProperty("messageId")
        messageId: Long?
    ) : super() {

        // Goes through the override below, which logs when the id being replaced is negative and
        // then hands the value to Entity.
        setId(id)

        this.key = key
        this.size = size
        this.chatId = chatId
        this.filename = filename
        this.mimeType = mimeType
        this.duration = duration
        // A missing messageId is stored as 0 rather than null, the same as setMessageId does.
        this.messageId = messageId ?: 0L
        this.fileShareId = fileShareId
        this.progressPercentage = progressPercentage

        // This only logs, and the entity is still built. With a null filename, getStorageFilename
        // later formats the literal "null" into the name, for example "null_1234567".
        if (null == filename) {

            Console.log(
                "FileShareEntity deserialized with null filename - ID: %d, fileShareId: %s, size: %d",
                id, fileShareId, size
            )
        }
    }

    @Throws(ClassCastException::class)
    constructor(

        treeMap: LinkedTreeMap<String, Any>,
    ) : super(treeMap) {

        // Map API fields to entity fields dynamically
        key = treeMap["key"]?.toString()
        filename = treeMap["filename"]?.toString()
        // The camelCase key wins when both spellings are present. The key and filename fields have
        // only one spelling each.
        mimeType = treeMap["mimeType"]?.toString() ?: treeMap["mimetype"]?.toString()
        fileShareId = treeMap["fileShareId"]?.toString() ?: treeMap["fileshareid"]?.toString()
        // "size" is preferred over "filesize". A missing or non-numeric value gives 0, and a
        // number such as 2048.0 becomes 2048.
        size = ((treeMap["size"] ?: treeMap["filesize"]) as? Number)?.toLong() ?: 0L
        messageId = (treeMap["messageId"] as? Number)?.toLong() ?: 0L

        // chatId is only touched when the key is present. A present but non-numeric value sets it
        // to null.
        if (treeMap["chatId"] != null) {

            chatId = (treeMap["chatId"] as? Number)?.toLong()
        }

        // Map duration for audio files
        duration = (treeMap["duration"] as? Number)?.toInt() ?: 0

        // Initialize transient fields
        file = null
        // A map never supplies the local file or the transfer progress, so both start empty.
        progressPercentage = 0
    }

    /**
     * Gson skips transient fields and Jackson ignores this one, so the local copy is never
     * serialized.
     */
    @Transient
    @JsonIgnore
    @JvmField
    @KeepField
    var file: File? = null

    @JsonIgnore
    @Expose(serialize = false, deserialize = false)
    @JvmField
    @KeepField
    var progressPercentage = 0

    override fun setId(id: Long) {

        // A null id counts as 0, so it is never logged as pending.
        val currentId = getId() ?: 0L

        // Negative ids belong to pending shares
        if (currentId < 0L) {

            // Logs only the transition away from a negative id. The new id is stored whatever it
            // is.
            Console.debug(
                "${FileShareEntity::class.simpleName} :: ${hashCode()} Pending share :: Set Id :: " +
                        "$currentId -> $id"
            )
        }

        super.setId(id)
    }

    private fun fileExtension(): String {

        // The extension starts after the first dot. A name with no dot, or one starting with a dot
        // such as ".bashrc", gives "".
        if (null != filename && filename!!.indexOf(".") != -1
            && filename!!.indexOf(".") != 0
        ) {

            // For "report.final.pdf" this gives "final.pdf".
            return filename!!.substring(filename!!.indexOf(".") + 1)
        }

        return ""
    }

    fun getChatId(): Long? = chatId

    override fun getEntityKind(): Obtain<String> {

        return object : Obtain<String> {

            override fun obtain(): String {

                // A new Obtain is created on each call, always yielding "file_share".
                return "file_share"
            }
        }
    }

    fun getMessageId(): Long? = messageId

    @JsonProperty("size")
    fun getSize(): Long = size

    fun getStorageFilename(): String {

        val extension = fileExtension()
        
        // Last 7 characters of the file share id, or empty when the id is missing or too short
        val fileShareIdSuffix = if (fileShareId != null && fileShareId!!.length > 7) {
            // For a fileShareId of "abc1234567" the suffix is "1234567". An id of 7 characters or
            // fewer gives an empty suffix.
            fileShareId!!.substring(fileShareId!!.length - 7)
        } else {
            ""
        }

        return if (TextUtils.isEmpty(extension)) {
            String.format("%s_%s", filename, fileShareIdSuffix)
        } else {
            // For "photo.jpg" this strips ".jpg" to get "photo" and returns "photo_1234567.jpg".
            // Every occurrence of ".jpg" in the name is removed.
            String.format(
                "%s_%s.%s",
                filename?.replace(".$extension", ""), fileShareIdSuffix, extension
            )
        }
    }

    /**
     * Check if this file share is an audio message based on MIME type
     */
    fun isAudioMessage(): Boolean {
        // A case-insensitive substring match, so "Audio/MPEG" counts. A null MIME type gives
        // false.
        return mimeType?.lowercase()?.contains("audio") == true
    }

    @Throws(IllegalArgumentException::class)
    fun setChatId(chatId: Long?) {
        // A null chat id is stored as 0.
        this.chatId = chatId ?: 0L
    }

    // Custom setters for handling API field name variations
    @JsonSetter("fileName")
    fun setFileNameAlternative(filename: String?) {
        this.filename = filename
    }

    /**
     * Together with the lowercase field name and the setter below, "fileshareid", "fileShareId"
     * and "file_share_id" all fill the same field.
     */
    @JsonSetter("fileShareId")
    fun setFileShareIdAlternative(fileShareId: String?) {
        this.fileShareId = fileShareId
    }

    @JsonSetter("file_share_id")
    fun setFileShareIdUnderscoreAlternative(fileShareId: String?) {
        this.fileShareId = fileShareId
    }

    @JsonSetter("fileSize")
    fun setFileSizeAlternative(size: Long) {
        this.size = size
    }

    @Throws(IllegalArgumentException::class)
    fun setMessageId(messageId: Long?) {
        this.messageId = messageId ?: 0L
    }

    /**
     * Together with the lowercase field name and the snake_case setter, any of the three spellings
     * sets mimeType.
     */
    @JsonSetter("mimeType")
    fun setMimeTypeAlternative(mimeType: String?) {
        this.mimeType = mimeType
    }

    @JsonSetter("mime_type")
    fun setMimeTypeUnderscoreAlternative(mimeType: String?) {
        this.mimeType = mimeType
    }

    /**
     * Accepts the "size" spelling that the map constructor also prefers over "filesize".
     */
    @JsonSetter("size")
    fun setSizeAlternative(size: Long) {
        this.size = size
    }
}
