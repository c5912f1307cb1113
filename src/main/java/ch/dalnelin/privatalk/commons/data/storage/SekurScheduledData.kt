/*
 * Keeps a list of scheduled messages together with a version counter and exposes them as two
 * partitions: 0 the message list, 1 the version. Adding, lookup, deletion, iteration and size act
 * directly on the messages list, which keeps insertion order. The version is held in one
 * AtomicLong for the object's life, and restoring it copies the number in instead of replacing the
 * object.
 */
package ch.dalnelin.privatalk.commons.data.storage

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import com.dalrovia.commons.contain.Contain
import com.dalrovia.commons.data.Empty
import com.dalrovia.commons.destruction.clear.Clearing
import com.dalrovia.commons.destruction.delete.Removal
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.measure.Size
import com.dalrovia.commons.modification.Add
import com.dalrovia.commons.partition.Partitioning
import com.dalrovia.commons.versioning.Versionable

import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicLong

class SekurScheduledData @JsonCreator constructor(

    @SerializedName("messages")
    @JsonProperty("messages")
    var messages: ArrayList<SekurScheduledMessage> = arrayListOf(),

    @JsonProperty("data_version")
    @SerializedName("data_version")
    private val dataVersion: AtomicLong? = null,

    ) : Size, Empty, Clearing, Versionable,
        Add<SekurScheduledMessage>,


        Contain<SekurScheduledMessage>,
        Removal<SekurScheduledMessage>,

    com.dalrovia.commons.iteration.Iterable<SekurScheduledMessage>,
    Partitioning<SekurScheduledData> {

    /**
     * Falls back to a counter at 0 when no data_version is given.
     */
    private val actualDataVersion = dataVersion ?: AtomicLong()

    override fun remove(message: SekurScheduledMessage) = super<Removal>.remove(message)

    override fun add(data: SekurScheduledMessage) = messages.add(data)

    override fun contains(key: SekurScheduledMessage) =

            messages.contains(element = key)

    /**
     * Removes the first equal element and reports whether one was found.
     */
    override fun delete(what: SekurScheduledMessage) =

        messages.remove(what)

    companion object {

        // Turns each parsed tree map into a SekurScheduledMessage in input order; an empty input
        // gives an empty list.
        fun convertMessages(what: ArrayList<LinkedTreeMap<String, Any>>):

            ArrayList<SekurScheduledMessage> {

            val result = arrayListOf<SekurScheduledMessage>()

            what.forEach { message ->

                result.add(SekurScheduledMessage(message))
            }

            return result
        }
    }

    /**
     * Reads only the messages entry, so the version starts at 0; a messages value that is not an
     * ArrayList fails at the cast.
     */
    @Throws(ClassCastException::class)
    constructor(

        treeMap: LinkedTreeMap<String, Any>

    ) : this(

        messages = convertMessages(treeMap["messages"] as ArrayList<LinkedTreeMap<String, Any>>),
    )

    override fun clear() {

        messages.clear()
    }

    override fun failPartitionData(what: Int, error: Throwable) {

        val prefix = "$logTag PARTITION :: FAILED :: partition number = $what"

        Console.error("$prefix ERROR :: ${error.message}")

        recordException(error)
    }

    override fun getClazz() = SekurScheduledData::class.java

    override fun getIterator(): Iterator<SekurScheduledMessage> {

        return messages.iterator()
    }

    val logTag: String
        get() {

            return "SEKUR_DATA :: Scheduled data :: ${hashCode()} ::"
        }

    /**
     * Must match the two indices handled by getPartitionData, getPartitionType and
     * setPartitionData.
     */
    override fun getPartitionCount() = 2

    override fun getPartitionData(what: Int): Any? {

        return when (what) {

            0 -> this.messages

            1 -> this.actualDataVersion

            else -> null
        }
    }

    override fun getPartitionType(what: Int): Type? {

        return when (what) {

            // The TypeToken keeps the element type, which a plain ArrayList class would lose.
            0 -> object : TypeToken<ArrayList<SekurScheduledMessage>>() {}.type

            1 -> object : TypeToken<AtomicLong>() {}.type

            else -> null
        }
    }

    override fun getSize() = messages.size.toLong()

    override fun getVersion() = actualDataVersion.get()

    override fun increaseVersion() = actualDataVersion.incrementAndGet()

    override fun isEmpty() = messages.isEmpty()

    override fun isNotEmpty() = !isEmpty()

    override fun isPartitionCollection(what: Int) = super.isPartitionCollection(what)

    override fun isPartitioningEnabled() = false

    override fun isPartitioningParallelized() = true

    /**
     * A null value counts as success and changes nothing; unknown indices return false.
     */
    override fun setPartitionData(what: Int, value: Any?): Boolean {

        if (value == null) {

            return true
        }

        val prefix = "$logTag PARTITION :: SET number = $what"

        return when (what) {

            0 -> {

                try {

                    // A fresh list is installed before copying, so the caller's list object is
                    // never stored. If the cast then fails, messages is left empty.
                    this.messages = arrayListOf()

                    messages.addAll(value as ArrayList<SekurScheduledMessage>)

                    true

                } catch (e: Exception) {

                    Console.error(e)

                    false
                }
            }

            1 -> {

                try {

                    // Accepts an AtomicLong or a Long and copies its number into the existing
                    // counter.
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
}
