/*
 * Holds one chat message for storage and transfer. It can be read by Gson, by Jackson through the
 * annotated constructor and setters, by Java serialization, or by the constructor that takes a
 * Gson LinkedTreeMap. The tree-map path converts Gson's Double numbers, reads dates through toDate
 * and builds a nested MessageEntityBundle. getText derives and caches trimmedText for text wrapped
 * in triple braces, so text must change only through setText, which clears the cache. Equality is
 * by id, or by text when an id is missing, and ordering comes from the shared COMPARATOR.
 */
package ch.dalnelin.privatalk.commons.data

import android.text.TextUtils

import ch.dalnelin.privatalk.commons.feature.chat.messaging.impl.MessageEntityComparator

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.databind.JsonNode
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.data.Storage
import com.dalrovia.commons.data.model.entity.Entity
import com.dalrovia.commons.destruction.delete.DeletionCheck
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.Obtain

import java.io.Serializable
import java.util.Date
import java.util.UUID

@Suppress("DEPRECATION")
class MessageEntity : Entity, Serializable, DeletionCheck, Comparable<MessageEntity> {

    companion object {

        const val INCOMING = 1
        const val OUTGOING = 2
        const val INCOMING_SHARE = 3
        const val OUTGOING_SHARE = 4

        /**
         * compareTo delegates to this shared var, so assigning another comparator changes how
         * every MessageEntity sorts from then on.
         */
        var COMPARATOR = MessageEntityComparator()

        /**
         * The tree-map constructor calls this to turn the nested map under "entitybundle" into a
         * bundle.
         */
        fun createEntityBundle(treeMap: LinkedTreeMap<String, Any>): MessageEntityBundle {

            return MessageEntityBundle(treeMap)
        }

        /**
         * A tree map holds a date as the date text of Storage's Gson, which wrote it, or as
         * milliseconds, which Gson reads as Double. ChatEntity reads its tree map's date the same way.
         */
        internal fun toDate(value: Any?): Date? = when (value) {
            is Number -> Date(value.toLong())
            is String -> Storage.gson.fromJson(JsonPrimitive(value), Date::class.java)
            else -> value as Date?
        }
    }

    @JsonProperty("quote")
    @SerializedName("quote")
    @JvmField
    var quote: Long? = null

    @field:JsonProperty("senderfirstname")
    @SerializedName("senderfirstname")
    var senderFirstName: String? = null

    @field:JsonProperty("sendername")
    @SerializedName("sendername")
    @JvmField
    var senderName: String? = null

    /**
     * isDeleted counts any value above 0 as deleted and treats null as 0. Jackson input reaches
     * this field through setDeletedValue, which also accepts booleans.
     */
    @SerializedName("deleted")
    @JvmField
    var deleted: Int? = 0

    /**
     * Each new instance, including one made by the no-argument constructor, starts with a fresh
     * random UUID unless deserialization overwrites it.
     */
    @field:JsonProperty("messageRestApiOperationIdentifier")
    @SerializedName("messageRestApiOperationIdentifier")
    @JvmField
    var messageRestApiOperationIdentifier: UUID? = UUID.randomUUID()

    /**
     * This is the raw text, possibly wrapped as {{{...}}}. Read it through getText, and change it
     * only through setText so that trimmedText is reset.
     */
    @JsonProperty("text")
    @SerializedName("text")
    private var text: String? = null

    @JsonProperty("chatid")
    @SerializedName("chatid")
    @JvmField
    var chatId: Long = 0

    @field:JsonProperty("dateRead")
    @SerializedName("dateRead")
    var dateRead: Date? = null

    @field:JsonProperty("accountid")
    @SerializedName("accountid")
    @JvmField
    var accountId: Long? = null

    /**
     * isRead() also returns true when dateRead is set, so either one marks the message as read.
     */
    @JsonProperty("isRead")
    @SerializedName("isRead")
    private var isRead: Boolean = false

    @field:JsonProperty("localId")
    @SerializedName("localId")
    @JvmField
    var localId: String? = null

    @JsonProperty("failed")
    @SerializedName("failed")
    private var isFailed: Boolean = false

    @JsonProperty("aborted")
    @SerializedName("aborted")
    private var isAborted: Boolean = false

    /**
     * The value has three states, and isSending treats null the same as false.
     */
    @JsonProperty("sending")
    @SerializedName("sending")
    private var sending: Boolean? = null

    @JsonProperty("fileshare")
    @SerializedName("fileshare")
    private var isFileShare: Boolean = false

    @field:JsonProperty("datecreated")
    @SerializedName("datecreated")
    @JvmField
    var dateCreated: Date? = null

    /**
     * getText fills this cache. A value that arrives from JSON or a tree map is returned by
     * getText as it is, without being derived from text.
     */
    @JsonProperty("trimmedtext")
    @SerializedName("trimmedtext")
    private var trimmedText: String? = null

    @JsonProperty("entitybundle")
    @SerializedName("entitybundle")
    private var entityBundle: MessageEntityBundle? = null

    @field:JsonProperty("contactaccountid")
    @SerializedName("contactaccountid")
    @JvmField
    var contactAccountId: Long? = null

    @field:JsonProperty("pendingid")
    @SerializedName("pendingid")
    var pendingId: String? = null

    @Transient
    var previousId: Long? = null

    /**
     * Deserializers can use this constructor, and the field initializers above supply the
     * defaults.
     */
    @JsonCreator
    constructor()

    override fun compareTo(other: MessageEntity): Int {

        return COMPARATOR.compare(this, other)
    }

    @JsonCreator
    constructor(

        @JsonProperty("id") id: Long = 0,
        @JsonProperty("text") text: String?,
        @JsonProperty("chatId") chatId: Long = 0,
        @JsonProperty("deleted") deleted: Int?,
        @JsonProperty("dateRead") dateRead: Date?,
        @JsonProperty("accountId") accountId: Long?,
        @JsonProperty("isRead") isRead: Boolean = false,
        @JsonProperty("localId") localId: String?,
        @JsonProperty("failed") isFailed: Boolean = false,
        @JsonProperty("aborted") isAborted: Boolean = false,
        @JsonProperty("sending") sending: Boolean = false,
        @JsonProperty("dateCreated") dateCreated: Date?,
        @JsonProperty("fileShare") isFileShare: Boolean = false,
        @JsonProperty("trimmedText") trimmedText: String?,
        @JsonProperty("contactAccountId") contactAccountId: Long?,
        @JsonProperty("entityBundle") entityBundle: MessageEntityBundle?,
        @JsonProperty("pendingid") pendingId: String?

    ) {

        // id belongs to Entity and is nullable, which equals relies on.
        this.id = id
        this.text = text
        this.chatId = chatId
        this.deleted = deleted
        this.dateRead = dateRead
        this.accountId = accountId
        this.isRead = isRead
        this.localId = localId
        this.isFailed = isFailed
        this.isAborted = isAborted
        // Here sending is always set to a non-null value, unlike its default of null.
        this.sending = sending
        this.isFileShare = isFileShare
        this.dateCreated = dateCreated
        this.trimmedText = trimmedText
        this.entityBundle = entityBundle
        this.contactAccountId = contactAccountId
        this.pendingId = pendingId
    }

    /**
     * chatid, deleted, isRead, failed, aborted and fileshare must be present with the right types,
     * or a cast fails. accountid, contactaccountid, sending, entitybundle and the date keys may be
     * missing.
     */
    @Suppress("unchecked_cast")
    @Throws(ClassCastException::class)
    constructor(m: LinkedTreeMap<String, Any>) : super(m) {

        text = m["text"]?.toString()
        pendingId = m["pendingid"]?.toString()
        localId = m["localId"]?.toString()
        trimmedText = m["trimmedtext"]?.toString()

        // toDate accepts epoch milliseconds, which arrive as Double, or Storage's Gson date text.
        dateRead = toDate(m["dateRead"])
        // The camelCase key wins when both spellings are present.
        dateCreated = toDate(m["dateCreated"] ?: m["datecreated"])

        (m["chatid"] as Double).toLong().also { chatId = it }
        (m["accountid"] as Double?)?.toLong().also { accountId = it }
        (m["deleted"] as Double).toInt().also { deleted = it }
        (m["contactaccountid"] as Double?)?.toLong().also { contactAccountId = it }

        // Gson reads untyped JSON numbers as Double, which is why chatid and the other numbers
        // above are cast to Double first. These flags must be Booleans, and only sending may be
        // absent.
        isRead = m["isRead"] as Boolean
        isFailed = m["failed"] as Boolean
        isAborted = m["aborted"] as Boolean
        sending = m["sending"] as Boolean?
        isFileShare = m["fileshare"] as Boolean

        // A missing or null map leaves entityBundle null.
        val bundleMap = m["entitybundle"] as LinkedTreeMap<String, Any>?
        entityBundle = bundleMap?.let { createEntityBundle(it) }
    }

    /**
     * Two messages with ids 7 and 7 are equal whatever their text. If either id is null, only the
     * raw text fields are compared, and two null texts count as equal.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) {

            return true
        }

        // The check requires the exact class, so a subclass instance is never equal to a
        // MessageEntity.
        if (other == null || MessageEntity::class.java != other.javaClass) {

            return false
        }

        val that = other as MessageEntity?

        if (this.id != null && that!!.id != null) {

            return this.id == that.id
        }

        return this.text == that!!.text
    }

    fun getAborted(): Boolean {

        return isAborted
    }

    /**
     * Jackson writes deleted through this getter, and setDeletedValue handles reading it back.
     */
    @JsonProperty("deleted")
    fun getDeleted(): Int? {

        return deleted
    }

    /**
     * A new Obtain is built on each call, and it always yields "message_entity".
     */
    override fun getEntityKind(): Obtain<String> {

        return object : Obtain<String> {

            override fun obtain(): String {

                return "message_entity"
            }
        }
    }

    fun getText(): String? {

        // Once trimmedText is set, it is returned until setText changes text.
        if (trimmedText == null) {

            // Null or empty text is returned as it is, and nothing is cached.
            if (TextUtils.isEmpty(text)) {

                return text

            } else if (text!!.startsWith("{{{") && text!!.endsWith("}}}")) {

                // The text starts with "{{{", so indexOf gives 0 and mediaText is the whole text.
                // For "{{{img}}}", trimmedText becomes "" and that value is cached.
                val mediaText = text!!.substring(text!!.indexOf("{{{"))

                trimmedText = text!!.replace(mediaText, "")

                Console.log("Message trimmed text: %s", trimmedText)

            } else {

                // Plain text is not cached, so each call checks it again.
                return text
            }
        }

        return trimmedText
    }

    /**
     * For a creation time with getYear 124, month 2, day 5, 14:07, and text " hi ", the result is
     * "124.2.5.14.7.hi". Seconds are left out, so equal text within the same minute gives the same
     * string.
     */
    fun getUniqueIdentification(): String {

        // getYear counts from 1900, getMonth starts at 0, and getDate is the day of month.
        // Without a date the prefix is "0.0.0.0.0".
        val text = StringBuilder()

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

        // getText is used, so wrapped media text contributes its trimmed form, and a null text
        // becomes "no_text".
        return StringBuilder()
            .append(text)
            .append('.')
            .append(getText()?.trim() ?: "no_text").toString()
    }

    /**
     * equals matches by id or, where an id is missing, by text, so only the class it always
     * compares is hashed; every entity shares one hash value.
     */
    override fun hashCode() = javaClass.hashCode()

    fun isAborted() = isAborted

    /**
     * A null deleted counts as 0, so it is not deleted.
     */
    override fun isDeleted() = (deleted ?: 0) > 0

    fun isFailed() = isFailed

    fun isFileShare(): Boolean {

        return isFileShare
    }

    /**
     * Kotlin requires choosing one inherited implementation here, and this uses DeletionCheck's.
     */
    override fun isNotDeleted() = super<DeletionCheck>.isNotDeleted()

    fun isRead() = isRead || dateRead != null

    /**
     * A null value is treated as not sending.
     */
    fun isSending() = sending != null && sending == true

    fun setAborted(isAborted: Boolean) {

        this.isAborted = isAborted
    }

    /**
     * Jackson routes "deleted" here: true becomes 1 and false becomes 0, integers are kept, and
     * null or any other node type becomes 0.
     */
    @JsonSetter("deleted")
    fun setDeletedValue(jsonNode: JsonNode) {
        when {
            jsonNode.isBoolean -> deleted = if (jsonNode.asBoolean()) 1 else 0
            jsonNode.isInt -> deleted = jsonNode.asInt()
            jsonNode.isNull -> deleted = 0
            // Add more cases if other data types need to be supported
            else -> deleted = 0
        }
    }

    fun setFailed(isFailed: Boolean) {

        this.isFailed = isFailed
    }

    fun setFileShare(isFileShare: Boolean) {

        this.isFileShare = isFileShare
    }

    fun setIsFileShare(isFileShare: Boolean) {

        this.isFileShare = isFileShare
    }

    fun setIsRead(isRead: Boolean) {

        this.isRead = isRead
    }

    fun setRead(isRead: Boolean) {

        this.isRead = isRead
    }

    fun setSending(sending: Boolean?) {

        this.sending = sending
    }

    /**
     * Clearing trimmedText makes the next getText derive it from the new text instead of returning
     * the old cache.
     */
    fun setText(text: String?) {

        this.text = text
        this.trimmedText = null
    }

    /**
     * Fields are read directly, so calling this does not fill the trimmedText cache.
     */
    override fun toString(): String {

        return "MessageEntity(" +
                "id=$id, " +
                "quote=$quote, " +
                "previousId=$previousId, " +
                "pendingId=$pendingId, " +
                "text=$text, " +
                "chatId=$chatId, " +
                "dateRead=$dateRead, " +
                "accountId=$accountId, " +
                "deleted=$deleted, " +
                "isRead=$isRead, " +
                "localId=$localId, " +
                "isFailed=$isFailed, " +
                "isAborted=$isAborted, " +
                "sending=$sending, " +
                "dateCreated=$dateCreated, " +
                "isFileShare=${isFileShare()}, " +
                "trimmedText=$trimmedText, " +
                "contactAccountId=$contactAccountId, " +
                "entityBundle=$entityBundle, " +
                "messageRestApiOperationIdentifier=$messageRestApiOperationIdentifier, " +
                "senderName=$senderName, " +
                "senderFirstName=$senderFirstName" +
                ")"
    }
}
