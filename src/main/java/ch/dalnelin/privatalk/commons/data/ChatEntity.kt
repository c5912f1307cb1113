package ch.dalnelin.privatalk.commons.data

import annotations.FieldKeep

import android.text.TextUtils

import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.data.model.entity.Entity
import com.dalrovia.commons.extensions.isOnMainThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.Obtain

import java.util.Date
import java.util.LinkedList
import java.util.Objects

class ChatEntity : Entity {

    @JsonProperty("contactids")
    @SerializedName(value = "contactids")
    var contactIds: String? = null

    @JsonProperty("accountids")
    @SerializedName(value = "accountids")
    var accountIds: String? = null

    /**
     * This is the cache filled by takeContactIdsParsed.
     */
    private val contactIdsParsedList = mutableListOf<Long>()

    @JvmField
    @FieldKeep
    @JsonProperty("datecreated")
    @SerializedName(value = "datecreated")
    var dateCreated: Date? = null

    @JsonProperty("lastmessageid")
    @SerializedName(value = "lastmessageid")
    var lastMessageId: Long? = null

    @JvmField
    @FieldKeep
    @JsonProperty("owner")
    @SerializedName(value = "owner")
    var owner: Long? = null

    @JvmField
    @FieldKeep
    @JsonProperty("alias")
    @SerializedName(value = "alias")
    var alias: String? = null

    @JsonProperty("fullnames")
    @SerializedName(value = "fullnames")
    var fullNames: String? = null

    @JsonProperty("sips")
    @SerializedName(value = "sips")
    var sips: String? = null

    @JsonCreator
    constructor() : super()

    /**
     * The id defaults to 0 when it is omitted.
     */
    @JsonCreator
    constructor(@JsonProperty("id") id: Long = 0L,
                @JsonProperty("datecreated") dateCreated: Date?,
                @JsonProperty("owner") owner: Long?,
                @JsonProperty("sips") sips: String?,
                @JsonProperty("alias") alias: String?,
                @JsonProperty("fullnames") fullNames: String?,
                @JsonProperty("contactids") contactIds: String?,
                @JsonProperty("accountids") accountIds: String?,
                @JsonProperty("lastmessageid") lastMessageId: Long?) {

        setId(id)
        this.sips = sips
        this.alias = alias
        this.owner = owner
        this.fullNames = fullNames
        this.contactIds = contactIds
        this.accountIds = accountIds
        this.dateCreated = dateCreated
        this.lastMessageId = lastMessageId
    }

    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any>) : super(treeMap) {

        this.sips = treeMap["sips"]?.toString()
        this.alias = treeMap["alias"]?.toString()

        // The camelCase key wins and the lowercase key is the fallback. This lets maps written
        // under either spelling load.
        val fullNames = treeMap["fullNames"]
        val analog = treeMap["fullnames"]
        this.fullNames = fullNames?.toString() ?: analog?.toString()

        val contactIds = treeMap["contactIds"]
        val contactIdsAnalog = treeMap["contactids"]
        this.contactIds = contactIds?.toString() ?: contactIdsAnalog?.toString()

        val accountIds = treeMap["accountIds"]
        val accountIdsAnalog = treeMap["accountids"]
        this.accountIds = accountIds?.toString() ?: accountIdsAnalog?.toString()

        // Gson stores untyped JSON numbers as Double. A missing owner or lastmessageid stays null;
        // a non-numeric value makes the cast throw.
        val oldOwner = treeMap["owner"] as Double?
        this.owner = oldOwner?.toLong()

        val dateCreated = treeMap["dateCreated"]
        val dateCreatedAnalog = treeMap["datecreated"]
        // Read as MessageEntity reads its dates: Gson's date text, milliseconds or a Date.
        this.dateCreated = MessageEntity.toDate(dateCreated ?: dateCreatedAnalog)
        this.lastMessageId = (treeMap["lastmessageid"] as Double?)?.toLong()
    }

    @JsonIgnore
    private fun getContactIdsParsed(): List<Long> {

        val result = LinkedList<Long>()

        if (!TextUtils.isEmpty(this.contactIds)) {
            // Spaces are stripped and only trailing empty pieces are dropped. Example: "12,
            // 34,,x," gives "12","34","","x"; the empty piece and "x" fail toLong and are logged
            // and skipped, leaving [12, 34].
            val ids: Array<String> = contactIds?.replace(" ", "")?.split(",")?.dropLastWhile { it.isEmpty() }
                ?.toTypedArray() ?: emptyArray()

            for (id in ids) {

                try {
                    val longID = id.replace(",", "").toLong()
                    result.add(longID)

                } catch (e: Exception) {
                    Console.error(e)
                }
            }
        }

        return result
    }

    @JsonIgnore
    fun getFullNamesParsed(): List<String> {

        val fullNamesResult = LinkedList<String>()
        Console.log("FULL NAMES: %s", fullNames)

        if (!TextUtils.isEmpty(this.fullNames)) {
            // Spaces are kept so names stay intact. Empty pieces in the middle come back as empty
            // strings.
            val ids: Array<String> = fullNames?.split(",")?.dropLastWhile { it.isEmpty() }
                ?.toTypedArray() ?: emptyArray()

            for (id in ids) {
                val longID = id.replace(",", "")
                fullNamesResult.add(longID)
            }
        }

        return fullNamesResult
    }

    @JsonIgnore
    fun getSipIdsParsed(): MutableList<String?> {

        val result = LinkedList<String?>()
        Console.log("SIP IDs: %s", sips)

        if (!TextUtils.isEmpty(this.sips)) {
            // Unlike the numeric lists, empty pieces in the middle are kept here as empty strings.
            val ids = sips?.replace(" ", "")?.split(",")?.dropLastWhile { it.isEmpty() }.orEmpty()

            for (id in ids) {
                val longID = id.replace(",", "")
                result.add(longID)
            }
        }

        return result
    }

    override fun getEntityKind(): Obtain<String> {

        return object : Obtain<String> {

            override fun obtain(): String {

                return "chat_entity"
            }
        }
    }

    @get:JsonIgnore
    val accountsIdsParsed: List<Long> get() {

        val resultList = LinkedList<Long>()
        Console.log("ACCOUNT IDs: %s", accountIds)

        if (!TextUtils.isEmpty(this.accountIds)) {
            val ids: Array<String> = accountIds?.replace(" ", "")?.split(",")?.dropLastWhile { it.isEmpty() }
                ?.toTypedArray() ?: emptyArray()

            for (id in ids) {

                try {
                    val longID = id.replace(",", "").toLong()
                    resultList.add(longID)

                } catch (e: Exception) {
                    Console.error(e)
                }
            }
        }

        return resultList
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun getLastMessage(read: Boolean = true): MessageEntity? {

        // A main-thread call is only recorded and the lookup still runs.
        if (isOnMainThread()) {
            recordException(IllegalStateException(
                    "Get messages operation is not allowed from the main thread"))
        }

        try {
            val dataManagement = SekurDataManager.obtain() as SekurDataManager?
            val myId: Long = id ?: return null
            return dataManagement?.obtain()?.getLastMessage(myId, read)

        } catch (t: Throwable) {
            recordException(t)
        }

        return null
    }

    /**
     * Equality uses only the id, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val chatEntity = other as ChatEntity
        return id == chatEntity.id
    }

    /**
     * This returns false only when the last message is classed as incoming and its own read flag
     * is false. No last message, or an outgoing one, counts as read.
     */
    fun isRead(): Boolean {

        Console.log("%s %s", "All messages read ::", "START")
        var isRead = false

        @Suppress("DEPRECATION")
        val lastMessage = getLastMessage()
        val user = UserRepositorySingletonImpl.INSTANCE.getUser(true)

        if (lastMessage != null) {
            try {
                // Here isRead picks the direction, not the result. It is true when the contact
                // account matches the current user or is absent. If the id conversion throws, it
                // stays false.
                isRead = if (lastMessage.contactAccountId != null) {
                    user != null && lastMessage.contactAccountId ==
                            user.accountID.toLong()
                } else {
                    true
                }

            } catch (e: Exception) {
                recordException(e)
            }
        }

        Console.log("%s %s: %b", "All messages read ::", "CONDITION", isRead)
        val chatMessageType =
                when {
                    isRead -> {
                        val userAccountID = if (user != null) user.accountID else ""
                        // A missing user or empty accountID falls back to 0.
                        val myId: Long = if (!TextUtils.isEmpty(userAccountID)) {
                            userAccountID.toLong()

                        } else {
                            0
                        }

                        // isRead is true only when lastMessage is non-null, so this assertion
                        // holds.
                        val lastMessageAccountId: Long? = lastMessage!!.accountId

                        // A last message without an accountId is classed as outgoing.
                        if (lastMessage.accountId != null) {

                            if (myId == lastMessageAccountId) {

                                if (lastMessage.isFileShare()) {
                                    CHAT_MESSAGE_TYPE_OUT_IMAGE_TYPE

                                } else {
                                    CHAT_MESSAGE_TYPE_OUTGOING
                                }

                            } else {

                                if (lastMessage.isFileShare()) {
                                    CHAT_MESSAGE_TYPE_INC_DOC

                                } else {
                                    CHAT_MESSAGE_TYPE_INCOMING
                                }
                            }

                        } else {

                            if (lastMessage.isFileShare()) {
                                CHAT_MESSAGE_TYPE_OUT_IMAGE_TYPE

                            } else {
                                CHAT_MESSAGE_TYPE_OUTGOING
                            }
                        }
                    }

                    // This branch also covers a null lastMessage, which then resolves to true
                    // below.
                    lastMessage?.isFileShare() == true -> {
                        CHAT_MESSAGE_TYPE_INC_DOC
                    }

                    else -> {
                        CHAT_MESSAGE_TYPE_INCOMING
                    }
                }

        return if (chatMessageType == CHAT_MESSAGE_TYPE_INCOMING ||
            chatMessageType == CHAT_MESSAGE_TYPE_INC_DOC) {

            if (lastMessage != null) {

                if (lastMessage.isRead()) {
                    Console.log("%s %s", "All messages read ::", "LAST MESSAGE READ")

                } else {
                    Console.debug("%s %s: %s", "All messages read ::", "LAST MESSAGE NOT READ", lastMessage.getText())
                }

                lastMessage.isRead()

            } else {
                Console.log("%s %s", "All messages read ::", "DEFAULT TRUE")
                true
            }

        } else {
            Console.log("%s %s", "All messages read ::", "OUTGOINGS")
            true
        }
    }

    /**
     * The first non-empty parse is cached and the same mutable list is returned on every call.
     * Later changes to contactIds are not seen, and a caller that edits the list changes what
     * later callers get. An empty result is parsed again on each call.
     */
    fun takeContactIdsParsed(from: String): MutableList<Long> {

        if (contactIdsParsedList.isEmpty()) {
            contactIdsParsedList.addAll(getContactIdsParsed())
        }

        return contactIdsParsedList
    }

    override fun hashCode(): Int {
        return Objects.hash(getId())
    }

    override fun toString(): String {

        return "ChatEntity{" +
                "id=" + getId() +
                ", dateCreated=" + dateCreated +
                '}'
    }
}

private const val CHAT_MESSAGE_TYPE_INCOMING = 1
private const val CHAT_MESSAGE_TYPE_OUTGOING = 2
private const val CHAT_MESSAGE_TYPE_INC_DOC = 3
private const val CHAT_MESSAGE_TYPE_OUT_IMAGE_TYPE = 4
