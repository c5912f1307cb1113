/*
 * Keeps contacts in the shared data collection and also indexes them per chat in chatsMap, a
 * two-level map from chat ID to contact ID to contact that is reached only through a
 * DoubleMapWrapper made by wrapper(). Contacts are found by account, SIP address or a text query
 * by scanning a copy of the main data, while getContactsByChatId reads the per-chat index that
 * populate fills. Mutating methods call onChangeStart with a tag before editing and onChange with
 * the same tag afterwards. Clearing and removal pass notifyChange as false to the superclass and
 * notify once themselves after the per-chat index is also updated.
 */
package ch.dalnelin.privatalk.commons.data.storage.entities

import android.text.TextUtils

import ch.dalnelin.privatalk.commons.data.contact.Contact
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager
import ch.dalnelin.privatalk.commons.data.storage.data.DataCollection
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.data.wrapper.map.DoubleMapWrapper
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.obtain.OnObtain

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class Contacts : DataCollection<Contact> {

    // Chat ID -> (contact ID -> contact)
    @SerializedName("chatsMap")
    @JsonProperty("chatsMap")
    private var chatsMap = ConcurrentHashMap<Long, ConcurrentHashMap<Long, Contact>>()

    @JsonCreator
    constructor() : super() {

        checkEnvironment()
    }

    /**
     * Each outer key is a chat ID as a string and each value a map of contact ID strings to
     * contact data, so "12" -> {"7" -> {...}} becomes chat 12 holding contact 7. A non-numeric key
     * or non-map value throws, is recorded, and leaves only the chats read before it.
     */
    constructor(data: LinkedTreeMap<String, Any>) : super(data) {

        checkEnvironment(LinkedTreeMap::class.simpleName)

        try {

            chatsMap = ConcurrentHashMap()

            for (e in data.entries) {

                val map = e.value as LinkedTreeMap<String, Any>

                wrapper().putMap(e.key.toLong(), processChild(map))
            }

        } catch (e: Exception) {

            recordException(e)
        }
    }

    override fun deleteAll(notifyChange: Boolean, runnable: Runnable?) {

        chatsMap.clear()

        super.deleteAll(notifyChange, runnable)
    }

    override fun doClear(from: String, notifyChange: Boolean, runnable: Runnable?) {

        val tag = "${getEntityName()}.doClear"
        val t = "$tag(from='$from')"

        onChangeStart(tag)

        super.doClear(t, false) {

            wrapper().doClear(t)

            onChange(notifyChange, tag)

            runnable?.run()
        }
    }

    override fun doRemove(from: String, toRemove: List<Long>, notifyChange: Boolean, runnable: Runnable?) {

        val tag = "${getEntityName()}.doRemove.${toRemove.hashCode()}"

        onChangeStart(tag)

        super.doRemove(getEntityName(), toRemove, false) {

            // Removal cost is chats × IDs, because a contact may sit in any chat and each pair is
            // deleted separately.
            for (chatId in chatsMap.keys) {

                for (localId in toRemove) {

                    wrapper().deleteBy(chatId, localId)
                }
            }

            onChange(notifyChange, tag)

            runnable?.run()
        }
    }

    /**
     * Null contacts are skipped, and blocked ones are skipped unless includeBlocked is set. A null
     * or empty query accepts every remaining contact. Otherwise it is a case-insensitive substring
     * test on first name, last name, email and username, with null fields read as empty, so "ann"
     * matches a first name "Joanne". The callback runs before the method returns.
     */
    fun getAll(includeBlocked: Boolean, query: String?, callback: OnObtain<MutableList<Contact>>) {

        val result = CopyOnWriteArrayList<Contact>()

        for (contact in getDataCopy().values) {

            if (contact != null && (!contact.blocked || includeBlocked)) {

                if (query == null || TextUtils.isEmpty(query) || listOf(
                        contact.firstName, contact.lastName, contact.email, contact.username
                    ).any {
                        it.orEmpty().lowercase(Locale.getDefault())
                            .contains(query.lowercase(Locale.getDefault()))
                    }
                ) result.add(contact)
            }
        }

        callback.onCompleted(result)
    }

    override fun getBlockedEnvironments(): List<String> {

        return listOf("default")
    }

    /**
     * Linear scan over a copy of the data that returns the first contact with this account ID met
     * in iteration, or null.
     */
    fun getContactByAccountId(accountId: Long): Contact? {

        for (contact in getDataCopy().values) {

            if (contact != null && contact.accountId == accountId) {

                return contact
            }
        }

        return null
    }

    fun getContactBySip(sip: String): Contact? {

        for (contact in getDataCopy().values) {

            if (contact != null && contact.sip == sip) {

                return contact
            }
        }

        return null
    }

    /**
     * Reads only the per-chat index, so it reflects the last populate or constructor load for that
     * chat.
     */
    fun getContactsByChatId(chatId: Long): Map<Long, Contact>? {

        return wrapper().getMap(chatId)
    }

    override fun getEntityName(): String {

        return Contacts::class.java.simpleName
    }

    override fun instantiate(from: LinkedTreeMap<String, Any>): Contact {

        return Contact(from)
    }

    override fun manager(): DataManagement<*> {

        return ContactsManager.obtain()
    }

    /**
     * Replaces the whole contact map for the chat with this list. Contacts whose ID is null or not
     * positive are dropped, and when an ID repeats, the later contact wins. A null list only logs
     * a warning and leaves the existing map for that chat.
     */
    fun populate(chatId: Long, list: List<Contact>?, notifyChange: Boolean) {

        exec {
            list?.let {

                if (DEBUG.get()) {

                    Console.log("populate(): Chat ID %d -> %d contacts", chatId, it.size)
                }

                val map = ConcurrentHashMap<Long, Contact>()

                for (contact in it) {

                    val contactId = contact.id

                    if (contactId != null && contactId > 0) {

                        map[contactId] = contact
                    }
                }

                wrapper().putMap(chatId, map)

            } ?: run {

                Console.warning("populate(): null contacts for the chat ID: %d", chatId)
            }
        }
    }

    /**
     * Does nothing if the ID is unknown. Otherwise it edits the stored contact in place inside the
     * tag pair and stores a null blocker as an empty string.
     */
    fun updateBlockStatus(contactId: Long, blocked: Boolean, blocker: String?, notifyChange: Boolean) {

        getById(contactId)?.let {

            val updateTag = "${getEntityName()}.$contactId.updateBlockStatus"

            onChangeStart(updateTag)

            it.blocked = blocked

            it.statusBlocker = blocker ?: ""

            onChange(notifyChange, updateTag)
        }
    }

    /**
     * An unknown ID is reported through onFailure instead of being silently ignored, and a null
     * presence is stored as an empty string.
     */
    fun updateContactPresence(contactId: Long, presence: String?, notifyChange: Boolean, callback: ApiCallback) {

        getById(contactId)?.let {

            val updateTag = "${getEntityName()}.$contactId.updateContactPresence"

            onChangeStart(updateTag)

            it.presence = presence ?: ""

            onChange(notifyChange, updateTag)

            callback.onSuccess(it)

        } ?: run {

            callback.onFailure(IllegalStateException("No contact available with id: $contactId"))
        }
    }

    /**
     * Builds a new wrapper over chatsMap on every call, so it keeps no state of its own.
     */
    fun wrapper(): DoubleMapWrapper<Contact> {

        return DoubleMapWrapper(this, environment, chatsMap)
    }

    companion object {

        /**
         * Turns populate's debug logging on or off, and being atomic, it can be changed from any
         * thread.
         */
        val DEBUG = AtomicBoolean(false)

        private fun processChild(data: LinkedTreeMap<String, Any>): ConcurrentHashMap<Long, Contact> {

            val result = ConcurrentHashMap<Long, Contact>()

            for (e in data.entries) {

                result[e.key.toLong()] = Contact(e.value as LinkedTreeMap<String, Any>)
            }

            return result
        }
    }
}
