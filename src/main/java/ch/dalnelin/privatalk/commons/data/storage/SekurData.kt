/*
 * Holds the messaging store's chats and file shares plus a version counter, and exposes them as
 * three numbered partitions for the Partitioning interface. Contacts and per-chat messages are not
 * kept here; they are fetched on each call from ContactsManager and MessagesManager.
 * getPartitionData, getPartitionType and setPartitionData share one index order: 0 chats, 1
 * shares, 2 version. The version lives in a single AtomicLong for the instance's whole life, and
 * restoring that partition copies a number into it instead of swapping the object.
 */
package ch.dalnelin.privatalk.commons.data.storage

import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.storage.entities.Chats
import ch.dalnelin.privatalk.commons.data.storage.entities.Contacts
import ch.dalnelin.privatalk.commons.data.storage.entities.FileShares
import ch.dalnelin.privatalk.commons.data.storage.entities.Messages

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.dalrovia.commons.data.Empty
import com.dalrovia.commons.destruction.clear.Clearing
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.partition.Partitioning
import com.dalrovia.commons.versioning.Versionable

import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicLong

class SekurData @JsonCreator constructor(

    @JsonProperty("chats")
    chats: Chats,
    @JsonProperty("shares")
    shares: FileShares,

    @JsonProperty("data_version")
    @SerializedName("data_version")
    private val dataVersion: AtomicLong? = null,

    ) : SekurDataDTO(chats, shares), Empty, Clearing, Versionable, Partitioning<SekurData> {

    /**
     * When the JSON carries no data_version, the counter starts as a fresh AtomicLong at 0.
     */
    private val actualDataVersion = dataVersion ?: AtomicLong()

    constructor() : this(Chats(), FileShares())

    /**
     * Clears chats and shares in place, passing this method's name as a label; the version counter
     * is left unchanged.
     */
    override fun clear() {

        chats.clear("SekurData.clear", true)
        shares.clear("SekurData.clear", true)
    }

    override fun failPartitionData(what: Int, error: Throwable) {

        val prefix = "$logTag PARTITION :: FAILED :: partition number = $what"

        Console.error("$prefix ERROR :: ${error.message}")

        recordException(error)
    }

    override fun getClazz() = SekurData::class.java

    fun getContacts(): Contacts? = ContactsManager.obtain().obtain()

    /**
     * Reads the chat's message list from MessagesManager and returns null when that list is
     * missing or empty. With considerHidden, the loop keeps overwriting result, so it ends on the
     * last entry whose isNotDeleted() is true: for [A, B deleted] it returns A, while
     * considerHidden false returns B. Any exception also ends in null.
     */
    fun getLastMessage(id: Long, considerHidden: Boolean = true): MessageEntity? {

        try {

            val messages = getMessages(chatID = id)
            val list = messages?.getByChatId(id)

            return if (list.isNullOrEmpty()) {

                null

            } else if (considerHidden) {

                var result: MessageEntity? = null

                for (message in list) {

                    if (message?.isNotDeleted() == true) {

                        result = message
                    }
                }

                result

            } else {

                list.last()
            }

        } catch (e: Exception) {

            // Timeouts yield null without being reported
            if (e.message?.contains("latch expired") == true ||
                e.message?.contains("timeout") == true) {

                Console.log("SekurData: getLastMessage timed out for chat $id, returning null for sorting")

                return null
            }

            // Failures other than timeouts are logged as warnings and recorded before null is
            // returned.
            Console.warning("SekurData: getLastMessage failed for chat $id: ${e.message}")

            recordException(e)

            return null
        }
    }

    /**
     * The hash code tells apart the log lines of different instances.
     */
    val logTag: String
        get() {

            return "SEKUR_DATA :: Messaging data :: ${hashCode()} ::"
        }

    fun getMessages(chatID: Long): Messages? = MessagesManager.obtain(chatID).messages

    /**
     * Must match the three indices handled by the partition methods below.
     */
    override fun getPartitionCount() = 3

    override fun getPartitionData(what: Int): Any? {

        return when (what) {

            0 -> this.chats

            1 -> this.shares

            2 -> this.actualDataVersion

            else -> null
        }
    }

    override fun getPartitionType(what: Int): Type? {

        return when (what) {

            0 -> object : TypeToken<Chats>() {}.type

            1 -> object : TypeToken<FileShares>() {}.type

            2 -> object : TypeToken<AtomicLong>() {}.type

            else -> null
        }
    }

    override fun getVersion() = actualDataVersion.get()

    fun hasLastMessage(chatID: Long) = getLastMessage(id = chatID) != null

    /**
     * Returns the incremented value, so a version of 4 becomes 5.
     */
    override fun increaseVersion() = actualDataVersion.incrementAndGet()

    /**
     * Empty only when chats, contacts and shares all count zero. A null contacts object compares
     * unequal to 0, so it makes the store count as non-empty. Any throwable is recorded and
     * reported as empty.
     */
    override fun isEmpty(): Boolean {

        try {

            if ((chats.count() == 0) &&
                (getContacts()?.count() == 0) &&
                shares.count() == 0
            ) {

                return true
            }

            return false

        } catch (e: Throwable) {

            recordException(e)

            return true
        }
    }

    override fun isNotEmpty() = !isEmpty()

    override fun isPartitionCollection(what: Int) = super.isPartitionCollection(what)

    override fun isPartitioningEnabled() = false

    override fun isPartitioningParallelized() = true

    /**
     * A null value counts as success and changes nothing. A failed cast is logged and returns
     * false, and unknown indices also return false.
     */
    override fun setPartitionData(what: Int, value: Any?): Boolean {

        if (value == null) {

            return true
        }

        val prefix = "$logTag PARTITION :: SET number = $what"

        return when (what) {

            0 -> {

                try {

                    this.chats = (value as Chats)

                    true

                } catch (e: Exception) {

                    Console.error(e)

                    false
                }
            }

            1 -> {

                try {

                    this.shares = (value as FileShares)

                    true

                } catch (e: Exception) {

                    Console.error(e)

                    false
                }
            }

            // Accepts either an AtomicLong or a plain Long and copies the number into the existing
            // counter, so references to actualDataVersion stay valid; any other type fails the
            // cast.
            2 -> {

                try {

                    if (value is AtomicLong) {

                        this.actualDataVersion.set(value.get())

                    } else {

                        this.actualDataVersion.set(value as Long)
                    }

                } catch (e: Throwable) {

                    Console.error("$prefix ERROR :: ${e.message}")

                    return false
                }

                Console.log("$prefix END :: OK")

                true
            }

            else -> false
        }
    }

    companion object {

        /**
         * These wrap Gson's parsed tree maps in Chats and FileShares; SekurDataDTO's tree-map
         * constructor uses them.
         */
        fun convertChats(what: LinkedTreeMap<String, Any>): Chats {

            return Chats(what)
        }

        fun convertShares(what: LinkedTreeMap<String, Any>): FileShares {

            return FileShares(what)
        }
    }
}
