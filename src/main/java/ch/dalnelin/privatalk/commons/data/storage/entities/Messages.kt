/*
 * Holds message entities in the base collection keyed by message id, plus a per-chat index in
 * chatsMap (chat id to message id to entity) reached through DoubleMapWrapper. Server Message
 * objects enter through transformAndPopulate, are converted by transform and stored with put.
 * Every mutating path brackets its work with onChangeStart and onChange, and onChange refreshes
 * the chat index from dataMap before notifying. Reads for one chat go through getChatMessages; the
 * async getByChatId returns a sorted snapshot and the sync one blocks on it for up to 10 seconds.
 */
package ch.dalnelin.privatalk.commons.data.storage.entities

import ch.dalnelin.privatalk.commons.data.Message
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.storage.data.DataCollection
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.util.NetworkUtil
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.data.model.identifiable.Identifiable
import com.dalrovia.commons.data.wrapper.map.DoubleMapWrapper
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.isNotEmpty
import com.dalrovia.commons.extensions.isOnMainThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.sync
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.refreshing.RefreshingWithNotification
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

class Messages : DataCollection<MessageEntity>, RefreshingWithNotification {

    companion object {

        /**
         * Shared by every instance and safe to toggle from any thread; it only gates logging and
         * never changes behaviour.
         */
        val DEBUG = AtomicBoolean(false)

        @Throws(IllegalArgumentException::class)
        fun transform(chatId: Long, message: Message): MessageEntity {

            val result = MessageEntity().apply {

                this.chatId = chatId
                // A fresh random UUID per call, independent of the message's own id.
                localId = UUID.randomUUID().toString()
                contactAccountId = message.getAccountId()
                senderName = message.getSenderName()
                senderFirstName = message.getSenderFirstName()

                // For file shares the text is never copied, so a shared message keeps whatever
                // text MessageEntity starts with.
                if (message.isFileShare()) {

                    setIsFileShare(true)

                } else {

                    setText(message.getMessage())
                    setIsFileShare(false)
                }

                quote = message.getQuote()
                dateCreated = message.getDateCreated()
                accountId = message.getAccountId()

                setRead(message.isRead())
                // A missing server id becomes 0, so several id-less messages would share key 0
                // once stored.
                setId(message.getId() ?: 0)
                deleted = message.getDeleted()
                pendingId = message.getPendingId()

                if (DEBUG.get()) {

                    Console.log(
                        "Set message read: %s, '%s', %s",
                        this.getId(), this.getText(), this.dateRead
                    )
                }

                dateRead = message.getDateRead()
            }

            return result
        }
    }

    /**
     * Outer key is chat id, inner key is message id; wrapper() wraps this same instance on each
     * call, so the state lives here and not in any wrapper.
     */
    @JsonProperty("chatsMap")
    @SerializedName("chatsMap")
    private var chatsMap = ConcurrentHashMap<Long, ConcurrentHashMap<Long, MessageEntity>>()

    /**
     * Selects which MessagesManager manager() returns.
     */
    @JsonProperty("identifier")
    @SerializedName("identifier")
    private var identifier = 0L

    @JsonCreator
    constructor(identifier: Long) {

        this.identifier = identifier

        // Only this constructor passes "LinkedTreeMap" to checkEnvironment; the no-arg one passes
        // nothing.
        checkEnvironment("LinkedTreeMap")
    }

    @JsonCreator
    constructor() {

        checkEnvironment()
    }

    override fun getBlockedEnvironments(): List<String> = listOf("default")

    override fun getEntityName(): String {

        return Messages::class.java.simpleName
    }

    override fun manager(): DataManagement<*> = MessagesManager.obtain(identifier)

    /**
     * Rebuilds an entity from the generic LinkedTreeMap shape that Gson produces for untyped JSON.
     */
    override fun instantiate(from: LinkedTreeMap<String, Any>): MessageEntity {

        return MessageEntity(from)
    }

    fun wrapper(): DoubleMapWrapper<MessageEntity> {

        return DoubleMapWrapper(this, environment, chatsMap)
    }

    /**
     * Runs on exec and reports any thrown error through callback.onFailure; an unknown or empty
     * chat completes with an empty queue rather than failing.
     */
    fun getByChatId(chatId: Long, callback: OnObtain<LinkedBlockingQueue<MessageEntity>>) {

        val operation = "Messages :: ${hashCode()} :: Get by chat Id $chatId :: Async ::"

        exec({
            callback.onFailure(it)
        }) {
            val chatMessages = getChatMessages(chatId, "getByChatId")

            if (DEBUG.get()) {

                Console.log(
                    "$operation START: From -> Chats map :: Hash = %d: %d, Parent hash = %d with size of: %d",
                    chatMessages.hashCode(), chatMessages.size, wrapper().getHashCode(),
                    wrapper().getSize()
                )
            }

            if (DEBUG.get()) {

                Console.log("$operation Sorting :: Size = ${chatMessages.size}")
            }

            // Copies the values so that sorting and later changes to the chat map do not affect
            // each other.
            val result = CopyOnWriteArrayList<MessageEntity>()
            result.addAll(chatMessages.values)

            // Uses MessageEntity's natural ordering, which it must define as Comparable.
            result.sort()

            if (result.isEmpty()) {

                if (DEBUG.get()) {

                    Console.log("$operation Sorted :: EMPTY, passing to callback", result.size)
                }

            } else {

                if (DEBUG.get()) {

                    Console.log("$operation Sorted :: Size = %d, passing to callback", result.size)
                }
            }

            if (DEBUG.get()) {

                Console.log("$operation END")
            }

            callback.onCompleted(LinkedBlockingQueue(result))
        }
    }

    /**
     * Blocking wrapper around the async overload; every branch returns a queue, so callers get an
     * empty one on timeout or error rather than null.
     */
    fun getByChatId(chatId: Long): LinkedBlockingQueue<MessageEntity>? {

        val operation = "Messages :: ${hashCode()} :: Get by chat Id $chatId :: Sync ::"

        val onMainThread = isOnMainThread()
        if (onMainThread) {

            // Only records the misuse; the call still goes on and blocks the calling thread for up
            // to 10 seconds.
            recordException(
                IllegalStateException("$operation Should not be called on the main thread")
            )
        }

        if (DEBUG.get()) {

            Console.log("$operation START")
        }

        val result = try {

            // The key includes the chat id, so waits for different chats are kept apart.
            sync(
                "Messages.getByChatId.$chatId", "", timeoutSeconds = 10,
                initialize = {

                    getByChatId(chatId, it)
                }
            )?.let { LinkedBlockingQueue(it) } ?: LinkedBlockingQueue()

        } catch (e: TimeoutException) {

            Console.warning("$operation getByChatId timed out for chat $chatId after 10s: ${e.message}")
            LinkedBlockingQueue()

        } catch (e: Exception) {

            Console.warning("$operation getByChatId failed for chat $chatId: ${e.message}")
            recordException(e)
            LinkedBlockingQueue()
        }

        return result
    }

    /**
     * Work runs on exec; doTransformAndPopulate is told not to notify so that exactly one
     * notification goes out here, using the caller's notify flag.
     */
    fun transformAndPopulate(
        chatId: Long,
        list: List<Message>?,
        from: String,
        notify: Boolean,
        callback: OnObtain<List<MessageEntity>>
    ) {

        exec {

            val action = "$entityName.transformAndPopulate"

            onChangeStart(action)

            doTransformAndPopulate(
                chatId, list, "transformAndPopulate(from=$from)", false,
                object : OnObtain<List<MessageEntity>> {

                    override fun onCompleted(data: List<MessageEntity>) {

                        // On success listeners are notified before the callback; on failure the
                        // callback runs first.
                        onChange(notify, action)

                        callback.onCompleted(data)
                    }

                    override fun onFailure(error: Throwable) {

                        callback.onFailure(error)

                        onChange(notify, action)
                    }
                }
            )
        }
    }

    override fun deleteAll(notify: Boolean, runnable: Runnable?) {

        // The chat index is cleared first because onChange only adds to it and would never drop
        // stale chats by itself.
        chatsMap.clear()

        super.deleteAll(notify, runnable)
    }

    /**
     * Runs on the calling thread; each message is deleted without notification and one change is
     * reported at the end.
     */
    fun deleteByChatId(chatId: Long, notify: Boolean) {

        val action = "$entityName.$chatId.deleteByChatId"

        onChangeStart(action)

        // Keys are copied to a list so that deleting does not modify the map while it is being
        // iterated.
        getChatMessages(chatId, "deleteByChatId").keys.toList().forEach {

            delete(it, "deleteByChatId", false)
        }
        // Drops the chat's now-empty entry from the index.
        wrapper().deleteById(chatId)

        onChange(notify, action)
    }

    override fun doClear(
        from: String, notify: Boolean,
        runnable: Runnable?
    ) {

        if (DEBUG.get()) {

            Console.log("$entityName :: Do clear")
        }

        val action = "$entityName.doClear"

        onChangeStart(action)

        // The base clear runs without notifying; the chat index is cleared only in its completion,
        // then listeners are notified and the caller's runnable runs last.
        super.doClear("$from.doClear", false) {

            wrapper().doClear(from)

            onChange(notify, action)

            runnable?.run()
        }
    }

    override fun doRemove(
        from: String, toRemove: List<Long>,
        notify: Boolean, runnable: Runnable?
    ) {

        val operation = "$entityName :: Do delete :: $toRemove"

        if (DEBUG.get()) {

            Console.log("$operation START")
        }

        val action = "$entityName.doRemove.items"

        onChangeStart(action)

        // Each entity must be looked up before super.doRemove, since only the stored entity gives
        // the chat id needed to remove it from the index.
        toRemove.forEach {

            // Ids go through Number before toLong, so any numeric boxed value in the list is
            // accepted.
            val id = (it as Number).toLong()
            val entity = getById(id) as MessageEntity?

            if (entity != null) {

                val chatId = entity.chatId

                // Removed from the index explicitly because setChatsMap in onChange only adds
                // entries.
                wrapper().deleteBy(chatId, id)

                if (DEBUG.get()) {

                    Console.log("$operation END")
                }

            } else {

                // A missing id is only logged; super.doRemove still receives it.
                Console.warning("$operation END")
            }
        }

        super.doRemove(from, toRemove, false, runnable)

        onChange(notify, action)
    }

    private fun getChatMessages(
        chatId: Long,
        from: String
    ): ConcurrentHashMap<Long, MessageEntity> {

        val operation = "Messages :: ${hashCode()} :: Get by chat Id " +
                "$chatId :: Obtain map from '$from' ::"

        if (DEBUG.get()) {

            Console.log("$operation START")
        }

        // The result is passed through unchanged; the surrounding branches only decide which log
        // line is written.
        val result = wrapper().getMap(chatId)

        if (result.isNotEmpty()) {

            if (DEBUG.get()) {

                Console.log(
                    "$operation AVAILABLE :: Hash = ${result.hashCode()}, " +
                            "Size = ${result.size}, Parent hash = " +
                            "${wrapper().getHashCode()}: ${wrapper().getSize()}"
                )
            }

        } else {

            if (DEBUG.get()) {

                Console.log(
                    "$operation EMPTY :: Hash = ${result.hashCode()}, " +
                            "Size = ${result.size}, Parent hash = " +
                            "${wrapper().getHashCode()} :: ${wrapper().getSize()}"
                )
            }
        }

        return result
    }

    /**
     * Synchronized on the instance so two rebuilds of the chat index cannot interleave; the index
     * is refreshed before super so listeners see it current.
     */
    @Synchronized
    override fun onChange(notify: Boolean, action: String): Boolean {

        setChatsMap()

        return super.onChange(notify, action)
    }

    @Suppress("UNCHECKED_CAST")
    override fun processItems(
        newItems: List<MessageEntity>,
        notify: Boolean,
        tag: String
    ) {
        val action = "$entityName.processItems.${newItems.hashCode()}"

        onChangeStart(action)

        // The base collection stores the items without notifying; the single notification comes
        // from onChange at the end.
        super.processItems(newItems, false, tag)

        if (newItems.isNotEmpty()) {

            (newItems as List<MessageEntity?>).forEach {

                if (it != null) {

                    val chatMessages = getChatMessages(it.chatId, "processItems")

                    it.getId()?.let { id -> chatMessages[id] = it }
                }
            }
        }

        onChange(notify, action)
    }

    /**
     * Loads nothing; it only rebuilds the chat index and, if notify is set, tells listeners.
     */
    override fun refresh(notify: Boolean): Boolean {

        val action = "$entityName.refresh"

        onChangeStart(action)

        return onChange(notify, action)
    }

    fun setIsShare(entity: MessageEntity, tag: String?, notify: Boolean) {

        // Any non-empty tag means a share. For example tag "a" on a non-share entity sets it to
        // true and notifies; a null or empty tag on a non-share entity changes nothing and sends
        // no notification.
        val newIsShare = !tag.isNullOrEmpty()
        if (newIsShare != entity.isFileShare()) {

            val action = "$entityName.$tag.setIsShare"

            onChangeStart(action)

            entity.setIsFileShare(newIsShare)

            onChange(notify, action)
        }
    }

    /**
     * Marks a message as read (or unread) by its id.
     *
     * @param messageId The id of the message to mark.
     * @param date The read date, or null to clear it.
     * @param notify True to notify listeners; false to avoid notifications.
     */
    fun markMessageAsRead(messageId: Long, date: Date?, notify: Boolean) {
        val message = getById(messageId) as MessageEntity?

        if (message == null) {
            Console.error("No message for id %d to mark as read", messageId)
            return
        }

        // Negative ids are skipped: an id of -5 returns here, while 0 passes.
        if (message.getId() != null && (message.getId() ?: 0) < 0) {
            if (DEBUG.get()) {
                Console.log("markMessageAsRead(), SKIPPING ID: ${message.getId()}")
            }
            return
        }

        if (DEBUG.get()) {
            Console.log("markMessageAsRead(), ID: ${message.getId()}")
        }

        // Messages sent by the current user are not marked as read
        if (NetworkUtil.isOffline().let { UserRepositorySingletonImpl.INSTANCE.getUser(it) }
                ?.let { it.getAccountID() == message.accountId.toString() } == true) {

            if (DEBUG.get()) {
                Console.log("markMessageAsRead(), SKIPPING ID (2): ${message.getId()}")
            }
            return
        }

        if (DEBUG.get()) {
            Console.log(
                "Set message read: %s, '%s', %s",
                message.getId(), message.getText(), date
            )
        }

        val action = "$entityName.$messageId.markMessageAsRead"

        onChangeStart(action)

        // A null date clears the read date.
        message.dateRead = date

        onChange(notify, action)
    }

    private fun doTransformAndPopulate(
        chatId: Long,
        list: List<Message>?,
        from: String,
        notify: Boolean,
        obtain: OnObtain<List<MessageEntity>>?
    ) {

        val operation = "${hashCode()} :: Obtaining message list for chat :: " +
                "Caching :: Transforming data ::"

        if (DEBUG.get()) {

            Console.log("$operation $chatId :: START")
        }

        // A null or empty list completes at once with an empty list, without onChangeStart or
        // onChange.
        if (list.isNullOrEmpty()) {

            obtain?.onCompleted(emptyList())

        } else {

            val chatMessages = getChatMessages(
                chatId, "doTransformAndPopulate.START"
            )

            if (DEBUG.get()) {

                Console.log("$operation $chatId :: To process: ${list.size}, Current size: ${chatMessages.size}")
            }

            val action = "$entityName.doTransformAndPopulate"

            onChangeStart(action)

            val toAdd = mutableListOf<MessageEntity>()

            // A message that fails to transform is logged and left out, so one bad item does not
            // stop the rest.
            list.forEach {

                try {

                    val item = transform(chatId, it)

                    if (DEBUG.get()) {

                        Console.log("$operation $chatId :: Transformed :: START: ${item.getId()}")
                    }

                    toAdd.add(item)

                } catch (e: Throwable) {

                    Console.error("$operation $chatId :: ERROR", e)
                }
            }

            // Stored without notification; the notify flag given to this method is applied once by
            // onChange below.
            put(
                toAdd, "messages.doTransformAndPopulate(from=$from)",
                false
            ) {

                if (DEBUG.get()) {

                    Console.log("$operation $chatId :: Transformed :: END")
                }
            }

            // The result is copied from the chat map fetched before put and before onChange
            // rebuilds the index, so it holds whatever that map contains at this point.
            val result = mutableListOf<MessageEntity>()
            result.addAll(
                chatMessages.values
            )

            onChange(notify, action)

            obtain?.onCompleted(result)
        }
    }

    /**
     * Walks every entry of dataMap and files it under its chat, writing each chat map back through
     * the wrapper; entries are added or overwritten but never removed here.
     */
    private fun setChatsMap() {

        dataMap.forEach { messageId: Long, message: MessageEntity? ->

            message?.let {

                val chatId = message.chatId
                val chatMessages = wrapper().getMap(chatId)

                chatMessages.put(messageId, message)
                wrapper().putMap(chatId, chatMessages)
            }
        }
    }
}
