/*
 * Keeps a collection of chat entities and, next to it, an index from contact id to the chats that
 * list that contact in their comma-separated contactIds. Incoming Chat objects are turned into
 * ChatEntity by transform and stored through the base put. The index entries for that chat are
 * then rebuilt in the callback the base put receives. Most mutations follow the same bracket:
 * onChangeStart(action), the base call with propagate false, then onChange(propagate, action), so
 * the caller's flag governs only the outer notification. The index lives in contactsMap and is
 * reached through the DoubleMapWrapper from wrapper(); it is cleared or pruned next to base clears
 * and removals.
 */
package ch.dalnelin.privatalk.commons.data.storage.entities

import android.text.TextUtils

import ch.dalnelin.privatalk.commons.data.Chat
import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.ChatWithMessages
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.data.storage.data.DataCollection

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.data.wrapper.map.DoubleMapWrapper
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.sync
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.obtain.OnObtain

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class Chats : DataCollection<ChatEntity> {

    companion object {

        /**
         * Lives in the companion, so one flag is shared by every instance; when set it turns on
         * the verbose Console logging in the methods below.
         */
        val DEBUG = AtomicBoolean()

        /**
         * Returns null and logs an error when the chat has no id, otherwise copies the listed
         * fields into a ChatEntity whose id is non-null; every caller here skips null results.
         */
        fun transform(chat: Chat): ChatEntity? {

            chat.id?.let {

                return ChatEntity(
                    it,
                    chat.dateCreated,
                    chat.owner,
                    chat.sips,
                    chat.alias,
                    chat.fullnames,
                    chat.contactIds,
                    chat.accountids,
                    chat.lastMessageId
                )
            }

            Console.error("Chat has null id: %s", chat)

            return null
        }
    }

    /**
     * Outer key is a contact id, inner key a chat id; one entity can appear under several
     * contacts. It is serialized as contactsMap for both Jackson and Gson.
     */
    @JsonProperty("contactsMap")
    @SerializedName("contactsMap")
    private var contactsMap: ConcurrentHashMap<Long, ConcurrentHashMap<Long, ChatEntity>> = ConcurrentHashMap()

    @JsonCreator
    constructor() : super() {

        checkEnvironment()
    }

    /**
     * Rebuilds the index from Gson's LinkedTreeMap, whose keys must be numeric strings. The whole
     * map is also handed to the base constructor. Any exception, such as a bad cast or
     * NumberFormatException, is recorded and ends the loop, keeping the contacts added so far.
     */
    @Throws(ClassCastException::class)
    constructor(data: LinkedTreeMap<String, Any>) : super(data) {

        checkEnvironment("LinkedTreeMap")

        try {

            data.forEach {

                // Converts one contact's inner map, for example {"7": {...}} into {7L ->
                // ChatEntity}.
                fun processChild(map: LinkedTreeMap<String, Any>): ConcurrentHashMap<Long, ChatEntity> {

                    val childResult = ConcurrentHashMap<Long, ChatEntity>()

                    map.forEach { childMap ->

                        childResult[childMap.key.toLong()] = ChatEntity(childMap.value as LinkedTreeMap<String, Any>)
                    }

                    return childResult
                }

                val l = it.value as LinkedTreeMap<String, Any>

                // A new wrapper is built on each call, but each one wraps the same contactsMap, so
                // writes land in the shared index.
                val wrapper = wrapper()

                wrapper.putMap(it.key.toLong(), processChild(l))
            }

        } catch (e: Exception) {

            recordException(e)
        }
    }

    /**
     * Lets the base class build entities from raw Gson maps.
     */
    override fun instantiate(from: LinkedTreeMap<String, Any>): ChatEntity {

        return ChatEntity(from)
    }

    /**
     * Returns the base put's result; the index update runs only in the callback given to the base
     * put.
     */
    override fun put(entity: ChatEntity?, from: String, propagate: Boolean, completed: Runnable?): Boolean {

        // Falls back to 0 when the entity or its id is null, so such puts all share one action
        // name.
        val action = "$entityName.put.${entity?.id ?: 0L}"

        onChangeStart(action)

        return super.put(entity, "chats.put(from='$from')", false) {

            // Stale entries for this chat are removed from every contact first, so a chat whose
            // contactIds dropped a contact stops showing up under it.
            entity?.let { ce ->

                ce.id?.let { chatId ->

                    wrapper().getKeys().forEach { contactId -> wrapper().getMap(contactId).remove(chatId) }
                }

                // Passes false so the inner bracket does not propagate; the onChange below does,
                // with the caller's flag.
                populateContactChats(ce, false)

            }

            onChange(propagate, action)

            completed?.run()
        }
    }

    /**
     * The error lambda given to exec forwards to callback.onFailure.
     */
    fun transformAndPopulate(

        chat: Chat,
        propagate: Boolean,
        callback: OnObtain<ChatEntity>

    ) = exec ({ callback.onFailure(it) })

    {

        onChangeStart("$entityName.transformAndPopulate.${chat.id}")

        // A chat without an id is not stored, but the callback still receives null through
        // onCompleted.
        val chatEntity = transform(chat)
        chatEntity?.let { put(chatEntity, "chats.transformAndPopulate", false) }

        onChange(propagate, "$entityName.transformAndPopulate.${chat.id}")

        callback.onCompleted(chatEntity)
    }

    override fun getEntityName(): String
        = Chats::class.java.simpleName

    override fun manager(): DataManagement<*> = SekurDataManager.obtain()

    override fun getBlockedEnvironments(): List<String>
        = listOf("default")

    /**
     * With a null list nothing is stored, but the callback still runs.
     */
    fun transformAndPopulate(

        list: List<Chat>?,
        propagate: Boolean,
        callback: OnObtain<Map<Long, ChatEntity>>

    ) = exec ({ callback.onFailure(it) })

    {
        list?.let { l ->

            if (DEBUG.get()) {

                Console.log("transformAndPopulate(): %d", l.size)
            }

            val action = "$entityName.transformAndPopulate"

            var dbRun = false

            onChangeStart(action)

            for (item in l) {

                val chatEntity = transform(item)

                chatEntity?.let {

                    val succeed = put(it, "chats.transformAndPopulate", false)

                    if (!dbRun && succeed) {

                        dbRun = true
                    }
                }
            }

            onChange(propagate, action)
        }

        // Completes with getDataCopy(), so the callback sees the whole collection rather than just
        // the chats from this list.
        callback.onCompleted(getDataCopy())
    }

    /**
     * populateContactChats puts entries into the returned map, so the index update depends on it
     * being the map held in contactsMap.
     */
    fun getContactChats(contactId: Long): ConcurrentHashMap<Long, ChatEntity> =
        wrapper().getMap(contactId)

    fun wrapper() = DoubleMapWrapper(
        from = this,
        environment = environment,
        map = contactsMap
    )

    /**
     * Splits contactIds on commas, drops trailing empty pieces, trims each piece and skips blank
     * ones. For example, "12, 5,,9," adds the entity under contacts 12, 5 and 9. A non-numeric
     * piece throws NumberFormatException from toLong.
     */
    private fun populateContactChats(entity: ChatEntity, propagate: Boolean) {

        entity.contactIds?.let { contactIds ->

            if (!TextUtils.isEmpty(contactIds)) {

                val action = "$entityName.populateContactChats.${entity.id}"
                val contactIdsList = contactIds.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // The list can be empty even for a non-empty string: "," splits into two empty
                // pieces that dropLastWhile removes, and then no change bracket is opened.
                if (contactIdsList.isNotEmpty()) {

                    onChangeStart(action)
                }

                contactIdsList.forEach { contactId ->

                    val trimmed = contactId.trim { it <= ' ' }

                    if (!TextUtils.isEmpty(trimmed)) {

                        val contactMap = getContactChats(trimmed.toLong())
                        // An entity with a null id adds nothing here.
                        entity.id?.let { contactMap.put(it, entity) }
                    }
                }

                if (contactIdsList.isNotEmpty()) {

                    onChange(propagate, action)
                }

            } else {

                Console.warning("Contact IDs are null or empty")
            }

        } ?: let {

            Console.warning("Contact IDs are null or empty")
        }
    }

    /**
     * The index is cleared directly, before the base deleteAll and outside any change bracket.
     */
    override fun deleteAll(propagate: Boolean, completed: Runnable?) {

        contactsMap.clear()

        super.deleteAll(propagate, completed)
    }

    override fun doClear(from: String, propagate: Boolean, completed: Runnable?) {

        if (DEBUG.get()) {

            Console.log("$entityName :: Do clear")
        }

        val action = "$entityName.doClear"

        onChangeStart(action)

        // The index is cleared only inside the base completion callback, after the base clear.
        super.doClear("${entityName}.doClear(from='$from')", false) {

            wrapper().doClear("doClear(from='$from')")

            onChange(propagate, action)

            completed?.run()
        }
    }

    override fun doRemove(
        from: String,
        toRemove: List<Long>,
        propagate: Boolean,
        completed: Runnable?
    ) {
        // The action name uses the list's hashCode, so equal id lists give equal action names.
        val action = "$entityName.doRemove.${toRemove.hashCode()}"

        onChangeStart(action)

        // Once the base removal completes, each removed chat id is pruned from every contact's
        // map.
        super.doRemove(from, toRemove, false) {

            // Remove references as well
            val contacts = wrapper().getKeys()

            contacts.forEach { contactId ->

                val contactChats = wrapper().getMap(contactId)

                toRemove.forEach { chatId ->

                    if (contactChats.containsKey(chatId)) {

                        if (contactChats.remove(chatId) != null) {

                            if (DEBUG.get()) {

                                Console.log(
                                    "Removed chat from the contacts map: %s -> %s",
                                    contactId,
                                    toRemove
                                )
                            }

                        } else {

                            // Both log lines print the whole toRemove list, not the single chat
                            // id.
                            Console.error(
                                "Could not remove chat from the contacts map: %s -> %s",
                                contactId,
                                toRemove
                            )
                        }
                    }
                }
            }

            onChange(propagate, action)

            completed?.run()
        }
    }

    /**
     * Adds only debug logging; the result comes from the base onChange.
     */
    override fun onChange(propagate: Boolean, action: String): Boolean {

        if (DEBUG.get()) {

            Console.log("Chats :: On change :: END")
        }

        return super.onChange(propagate, action)
    }

    /**
     * Adds only debug logging before the base onChangeStart.
     */
    override fun onChangeStart(action: String) {

        if (DEBUG.get()) {

            Console.log("Chats :: On change :: START")
        }

        super.onChangeStart(action)
    }

    /**
     * Works in two phases. The first stores the chats inside one change bracket and collects them
     * by id. The second passes each chat's messages to that chat's MessagesManager. The first
     * bracket opens and closes even when the list is null.
     */
    fun transformAndPopulateChatsWithMessages(

        from: String,
        list: List<ChatWithMessages>?,
        propagate: Boolean,
        callback: OnObtain<Map<Long, ChatEntity>>

    ) = exec ({ callback.onFailure(it) })
    {

        val logger = "Transform and populate chats with messages :: From: $from ::"
        val action = "$entityName.transformAndPopulateChatsWithMessages(from='$from')"

        val result = ConcurrentHashMap<Long, ChatEntity>()

        onChangeStart(action)

        list?.let { ml ->

            if (DEBUG.get()) {

                Console.log("RETURN :: %s START", logger)
            }

            if (DEBUG.get()) {

                Console.log("%s START", logger)
            }

            if (ml.isNotEmpty()) {

                if (DEBUG.get()) {

                    Console.log("%s Items count: %d", logger, ml.size)
                }

                var dbRun = false

                for (item in ml) {

                    if (item.id != null) {

                        if (DEBUG.get()) {

                            Console.log("%s Transforming: %d / %d", logger, ml.indexOf(item), ml.size)
                        }

                        // The id was checked above, so the 0 fallback is not reached here.
                        val chatId = item.id ?: 0L
                        val chatEntity = transform(item)

                        if (DEBUG.get()) {

                            Console.log("%s Transformed: %b", logger, chatEntity != null)
                        }

                        chatEntity?.let { entity ->

                            if (DEBUG.get()) {

                                Console.log("%s PUT :: Start", logger)
                            }

                            when (put(entity, "chats.transformAndPopulateChatsWithMessages(from='$from')", false)) {

                                true -> {

                                    if (DEBUG.get()) {

                                        Console.log("%s PUT :: End", logger)
                                    }

                                    if (!dbRun) {

                                        dbRun = true
                                    }
                                }

                                else -> {

                                    Console.error("%s PUT :: Failed", logger)
                                }
                            }

                            // Added whether or not put succeeded, so the result can hold chats the
                            // store rejected.
                            result[chatId] = entity
                        }
                    }
                }
            }
        }

        if (DEBUG.get()) {

            Console.log("RETURN :: %s END", logger)
        }

        onChange(propagate, action)

        list?.let { ml ->

            val messagesAction = "chats.transformAndPopulateChatsWithMessages(from='$from').messages"

            if (ml.isNotEmpty()) {

                onChangeStart(messagesAction)
            }

            ml.forEach { chatWithData ->

                val chatId = chatWithData.id ?: 0L

                val messages = chatWithData.messages

                // Chats with no id map to 0 and, like chats without messages, are skipped.
                if (messages.isNotEmpty() && chatId > 0) {

                    // The callback that sync supplies is passed on as the completion of the
                    // messages' transformAndPopulate, under the shared messagesAction name.
                    sync(messagesAction) { messagesCallback ->

                        val messagesManager = MessagesManager.obtain(chatId)
                        val messagesEntity = messagesManager.messages

                        messagesEntity?.transformAndPopulate(

                            chatId,
                            chatWithData.messages.toList(),
                            messagesAction,
                            false,
                            messagesCallback
                        )
                    }
                }
            }

            if (ml.isNotEmpty()) {

                onChange(propagate, messagesAction)
            }
        }

        // Unlike the list variant of transformAndPopulate, this returns only the chats transformed
        // from this list.
        callback.onCompleted(result)

    }
}
