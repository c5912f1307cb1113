/*
 * Keeps the app's local chat cache: chats and file shares live in the SekurData object this
 * manager holds, each chat's messages are reached through MessagesManager.obtain(chatId), and each
 * chat's contacts through ContactsManager. Most writes run inside exec blocks and report through
 * OnObtain callbacks, while the blocking reads getMessages(chatId) and indexOf wait on a
 * CountDownLatch with a timeout and return whatever was collected by then. Chat puts link contacts
 * only after the chat cache reports completion, and delete and deleteMessages remove the file
 * shares tied to each message before removing the messages. putNewMessages fetches one chat and a
 * page of its messages from the REST API through doChatId and withChat, and tells every callback
 * registered for that chat once a fetch ends.
 */
package ch.dalnelin.privatalk.commons.data.manager

import android.annotation.SuppressLint

import ch.dalnelin.privatalk.commons.data.Chat
import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.ChatWithMessages
import ch.dalnelin.privatalk.commons.data.EnvironmentHelper
import ch.dalnelin.privatalk.commons.data.FileShareEntity
import ch.dalnelin.privatalk.commons.data.Message
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.storage.SekurData
import ch.dalnelin.privatalk.commons.data.storage.entities.Messages
import ch.dalnelin.privatalk.commons.data.contact.Contact
import ch.dalnelin.privatalk.commons.feature.chat.ChatsManagement
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl
import ch.dalnelin.privatalk.commons.rest.RestApi
import ch.dalnelin.privatalk.commons.rest.RestApiImpl

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.callback.CallbackOperation
import com.dalrovia.commons.callback.Callbacks
import com.dalrovia.commons.context.ContextualManager
import com.dalrovia.commons.creation.instantiation.SingleInstance
import com.dalrovia.commons.creation.instantiation.SingleInstantiated
import com.dalrovia.commons.extensions.CountDownLatch
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.loading.Loadable
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain

import java.util.Date
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Lint's static-field-leak check is silenced for this class, whose instance is held by the
 * companion object.
 */
@SuppressLint("StaticFieldLeak")
class SekurDataManager private constructor() : ContextualManager<SekurData>(), Loadable, ChatsManagement,
    SingleInstantiated {

    companion object : SingleInstance<SekurDataManager>() {

        /**
         * The params are ignored and a new manager is built on each call, so any reuse of one
         * instance comes from SingleInstance.
         */
        override fun instantiate(vararg params: Any): SekurDataManager {

            return SekurDataManager()
        }

        /**
         * Builds the share record stored by putMessages; a null descriptor still yields an entity,
         * with null key, filename, share id and MIME type, size 0 and only the message id set.
         */
        private fun getFileShareEntity(message: Message): FileShareEntity {

            val share = FileShareEntity()

            val descriptor = message.getFileShareDescriptor()

            if (descriptor == null) {

                Console.log("FileShareDescriptor is null for message ID: %d", message.getId())

            } else {

                Console.log("Creating FileShareEntity from descriptor - filename: %s, size: %d, fileShareId: %s",
                    descriptor.filename, descriptor.size, descriptor.fileShareId)
            }

            share.key = descriptor?.key
            share.filename = descriptor?.filename
            share.fileShareId = descriptor?.fileShareId
            share.mimeType = descriptor?.mimeType
            // With no descriptor the size falls back to 0L, since the elvis catches the null from
            // the safe call.
            share.size = descriptor?.size ?: 0L
            // The message id is the link that delete and deleteMessages follow through
            // getByMessageId to find this share again.
            share.setMessageId(message.getId())

            return share
        }
    }

    override fun getLazySaving() = true
    /**
     * Callbacks waiting on putNewMessages, grouped by chat id; a chat's entry is created on first
     * use and stays in the map after its callbacks are unregistered.
     */
    private val newMessagesObtainCallbacks = ConcurrentHashMap<Long, Callbacks<OnObtain<Boolean>>>()
    override fun getInstantiateDataObject() = true
    /**
     * Set by load and read by isLazyReady and isLoaded; nothing in this class sets it back to
     * false.
     */
    private val loaded: AtomicBoolean = AtomicBoolean(false)

    /**
     * The key joins environment, app version and class name with dots, so it changes whenever the
     * environment or the app version changes.
     */
    private val storageKey = getEnvironment() + "." + BaseApplication.getVersion() +
            "." + SekurDataManager::class.java.simpleName
    override fun getStorageKey() = storageKey

    override fun getEnvironment() = EnvironmentHelper.getEnvironment()

    override fun createDataObject() = SekurData()

    /**
     * True only when both data and chats exist and hold no chats; a null data or null chats gives
     * null == 0, which is false, so an absent cache does not count as empty.
     */
    override fun isEmpty() = data?.chats?.count() == 0

    override fun assignData(data: SekurData?) {

        Console.log("$who :: Assigning data :: Chats count = ${data?.chats?.count()}")

        super.assignData(data)
    }

    override fun getLogTag(): String
        = "SEKUR_DATA :: Manager :: ${hashCode()} ::"

    /**
     * Falls back to a new empty CopyOnWriteArrayList when data or chats is null, so callers never
     * get null.
     */
    override fun get(): List<ChatEntity> {

        val all = data?.chats?.all ?: CopyOnWriteArrayList()

        Console.log("%s Getting cached data :: size %d", logTag, all.size)

        return all
    }

    /**
     * If data or chats is null the safe call skips transformAndPopulate, and then neither this
     * callback nor the caller's callback is ever invoked.
     */
    override fun put(chatList: List<Chat>, notify: Boolean, callback: OnObtain<Map<Long, ChatEntity>>) {

        exec {

            Console.log("%s Replacing cached chat list with new list with size of %d", logTag, chatList.size)

            data?.chats?.transformAndPopulate(chatList, notify,

                object : OnObtain<Map<Long, ChatEntity>> {

                    override fun onCompleted(data: Map<Long, ChatEntity>?) {

                        // The cache is read after population, and data is qualified because the
                        // callback's parameter shadows it; contacts are relinked for every cached
                        // chat, including chats not in chatList.
                        val all = this@SekurDataManager.data?.chats?.all ?: CopyOnWriteArrayList()

                        all.forEach { chat -> linkContacts(chat, notify) }

                        callback.onCompleted(data)
                    }

                    override fun onFailure(error: Throwable) {

                        callback.onFailure(error)
                    }
                }
            )
        }
    }

    /**
     * Stores a single chat and, unlike the list put, links contacts for that chat alone.
     */
    override fun put(chat: Chat, notify: Boolean, callback: OnObtain<ChatEntity>) {

        exec {

            Console.log("Storing chat %d in cache.", chat.id)

            data?.chats?.transformAndPopulate(chat, notify, object : OnObtain<ChatEntity> {

                // The chat's contacts are linked as the list put does, for lookups by chat id.
                override fun onCompleted(data: ChatEntity?) {

                    linkContacts(data, notify)

                    callback.onCompleted(data)
                }

                override fun onFailure(error: Throwable) = callback.onFailure(error)
            })
        }
    }

    /** Links the chat's contacts to it in the contacts cache, for lookups by chat id. */
    private fun linkContacts(chat: ChatEntity?, notify: Boolean) {

        // A null chat or a chat without id gets no contact linking, only the error log below.
        val chatId = chat?.id

        if (chatId != null) {

            val contactList: MutableList<Contact> = LinkedList()
            // Each parsed account id is cast to Long inside the try, so an element of another type
            // throws, the catch records it, and populate is skipped for the whole chat.
            val accountIds = chat.accountsIdsParsed

            try {

                accountIds.forEach {

                    val accountId = it as Long
                    val contact =
                        ContactsManager.obtain().obtain()
                            ?.getContactByAccountId(accountId)

                    // Accounts with no known contact are left out of the list rather than failing
                    // the chat.
                    contact?.let {

                        contactList.add(contact)
                    }
                }

                // The list is passed even when empty, so a chat whose accounts all lack contacts
                // is still populated, with no contacts.
                ContactsManager.obtain().obtain()
                    ?.populate(chatId, contactList, notify)

            } catch (e: Throwable) {

                recordException(e)
            }

        } else {

            Console.error("Null chat ID")
        }
    }

    override fun get(chatId: Long): ChatEntity? {

        Console.debug("Getting chat %d from the cache.", chatId)

        // A null data or chats gives null, the same result as an unknown id.
        return data?.chats?.getById(chatId)
    }

    /**
     * Returns the first cached chat whose parsed contact ids have the same count and contain all
     * the given ids; for ids [5, 7], a chat with [7, 5] matches, one with [5, 7, 9] does not, and
     * an empty list returns null at once.
     */
    override fun get(contactIds: List<Long>): ChatEntity? {

        if (contactIds.isNotEmpty()) {

            Console.debug("Getting chat from the cache by contacts ids")

            data?.chats?.all?.forEach { cachedChat ->

                val chatContactIds = ArrayList(
                    cachedChat?.takeContactIdsParsed("$who.get.contactIds(count=${contactIds.size})")
                        ?: emptyList()
                )

                if (chatContactIds.isNotEmpty() && chatContactIds.size == contactIds.size) {

                    // containsAll ignores repeats, so a query of [5, 5] also matches a chat with
                    // [5, 7] because the counts are equal.
                    if (chatContactIds.containsAll(contactIds)) {

                        return cachedChat
                    }
                }
            }
        }

        return null
    }

    /**
     * Order matters: shares are found through each message's id, so they are removed before the
     * chat's messages, and the chat row goes last; when the message lookup fails, only the error
     * is logged and nothing is deleted.
     */
    override fun delete(id: Long, notify: Boolean) {

        exec {

            Console.debug("Deleting old chat %d from cache.", id)

            // If the chat has no messages container the safe call skips everything, so neither the
            // shares nor the chat are deleted.
            MessagesManager.obtain(id).messages?.getByChatId(id, object : OnObtain<LinkedBlockingQueue<MessageEntity>> {

                override fun onCompleted(data: LinkedBlockingQueue<MessageEntity>?) {

                    data?.forEach { msg ->

                        if (msg.id != null && msg.hasValidId()) {

                            val share = this@SekurDataManager.data?.shares?.getByMessageId(msg.id ?: 0)

                            if (share?.id != null && share.hasValidId()) {

                                this@SekurDataManager.data?.shares?.delete(share.id ?: 0, "manager", notify)
                            }
                        }
                    }

                    MessagesManager.obtain(id).messages?.deleteByChatId(id, notify)

                    this@SekurDataManager.data?.chats?.delete(id, "manager", notify)
                }

                override fun onFailure(error: Throwable) {

                    Console.error(error)
                }
            })
        }
    }

    /**
     * The latch starts at the number of cached chats and each chat counts down once; for three
     * chats where one has id 0, that one counts down at once and the other two count down when
     * their deleteAll callbacks fire.
     */
    override fun deleteAll(notify: Boolean) {

        exec {

            Console.debug("Removing all chats from the cache")

            val list = data?.chats?.all
            // A null chat list gives a count of 0, so the await below returns at once.
            val latch = CountDownLatch(list?.size ?: 0, "SekurDataManager.deleteAll")

            list?.forEach { chat ->

                val id = chat?.id ?: 0L

                // A null chat or a non-positive id has no messages to clear, so it only counts
                // down.
                if (id > 0) {

                    val messages = MessagesManager.obtain(id).messages

                    messages?.deleteAll(notify) {

                        latch.countDown()
                    }

                    // The safe call above does nothing when messages is null, so this branch
                    // counts down in its place.
                    if (messages == null) {

                        latch.countDown()
                    }

                } else {

                    latch.countDown()
                }
            }

            try {

                // The exec block waits here for up to 10 seconds; on timeout only an error is
                // logged and the clearing below still runs.
                val result = latch.await(10, TimeUnit.SECONDS)

                if (!result) {

                    Console.error("Failed to delete all messages, timeout reached")
                }

            } catch (e: Throwable) {

                recordException(e)
            }

            // Chats and shares are cleared even when some message deletions did not report back in
            // time.
            this@SekurDataManager.data?.chats?.clear("deleteAll", notify)
            this@SekurDataManager.data?.shares?.clear("deleteAll", notify)

            try {

                // The contacts manager has its own try, so a failure there is recorded instead of
                // leaving the exec block with an exception.
                ContactsManager.obtain().obtain()?.clear("deleteAll", notify)

            } catch (e: Throwable) {

                recordException(e)
            }
        }
    }

    /**
     * Copies the chat's queue into a list for the callback; a null queue reaches the callback as
     * null, and a missing messages container means the callback is never invoked.
     */
    override fun getMessages(chatId: Long, callback: OnObtain<List<MessageEntity>>) {

        exec {

            MessagesManager.obtain(chatId).messages?.getByChatId(chatId, object : OnObtain<LinkedBlockingQueue<MessageEntity>> {

                override fun onCompleted(data: LinkedBlockingQueue<MessageEntity>?) {

                    callback.onCompleted(data?.toList())
                }

                override fun onFailure(error: Throwable) {

                    callback.onFailure(error)
                }
            })
        }
    }

    /**
     * Blocks the caller for up to 30 seconds and returns whatever was collected, so a timeout, a
     * failure or an empty queue all return an empty list.
     */
    override fun getMessages(chatId: Long): List<MessageEntity> {

        val latch = CountDownLatch(1, "SekurDataManager.getMessages")
        val result = ArrayList<MessageEntity>()

        exec {

            val callback = object : OnObtain<LinkedBlockingQueue<MessageEntity>> {

                override fun onCompleted(msg: LinkedBlockingQueue<MessageEntity>?) {

                    // A null or empty queue leaves result untouched, which is still empty at this
                    // point.
                    if (msg != null && !msg.isEmpty()) {

                        result.clear()
                        result.addAll(msg)
                    }

                    latch.countDown()
                }

                override fun onFailure(error: Throwable) {
                    Console.error(error)
                    latch.countDown()
                }
            }

            // When the container is null nothing counts the latch down, so the caller waits the
            // full 30 seconds.
            val messages = MessagesManager.obtain(chatId).messages
            messages?.getByChatId(chatId, callback)
        }

        try {

            val success = latch.await(30, TimeUnit.SECONDS)

            if (!success) {

                Console.error("Failed to retrieve messages from cache within 30 seconds")

                return result
            }

        } catch (e: Exception) {

            Console.error(e)
        }

        return result
    }

    /**
     * Removes only the message; unlike deleteMessages it does not look up or delete a file share
     * linked to it.
     */
    override fun deleteMessage(chatId: Long, messageId: Long, notify: Boolean) {

        exec {

            MessagesManager.obtain(chatId).messages?.delete(messageId, "manager", notify)
        }
    }

    /**
     * Same share-then-messages order as delete, but the chat itself stays in the cache.
     */
    override fun deleteMessages(chatId: Long, notify: Boolean) {

        exec {

            Console.debug("Deleting old chat messages %d from cache.", chatId)

            // When the message lookup fails only the error is logged, so neither shares nor
            // messages are removed.
            MessagesManager.obtain(chatId).messages?.getByChatId(chatId, object : OnObtain<LinkedBlockingQueue<MessageEntity>> {

                override fun onCompleted(data: LinkedBlockingQueue<MessageEntity>?) {

                    data?.forEach {

                        if (it.id != null && it.hasValidId()) {

                            val share = this@SekurDataManager.data?.shares?.getByMessageId(it.id ?: 0)

                            if (share?.id != null && share.hasValidId()) {

                                this@SekurDataManager.data?.shares?.delete(share.id ?: 0, "manager", notify)
                            }
                        }
                    }

                    MessagesManager.obtain(chatId).messages?.deleteByChatId(chatId, notify)
                }

                override fun onFailure(error: Throwable) {

                    Console.error(error)
                }
            })
        }
    }

    override fun getMessage(chatId: Long, messageId: Long): MessageEntity? {

        Console.debug("Returning message %d from cache.", messageId)

        // Returns null when the chat has no messages container or no message with this id.
        return MessagesManager.obtain(chatId).messages?.getById(messageId)
    }

    override fun markMessageAsRead(chatId: Long, messageId: Long, date: Date?, notify: Boolean) {

        exec {

            Console.debug("Marking message %d as read at %s.", messageId, date)

            // The date is passed on as given, null included.
            MessagesManager.obtain(chatId).messages?.markMessageAsRead(messageId, date, notify)
        }
    }

    /**
     * Returns the message's position in the chat's queue in iteration order, or -1 when not found;
     * for queued ids [10, 20, 30] and messageId 20 the result is 1, and entries with invalid ids
     * still count toward positions.
     */
    override fun indexOf(chatId: Long, messageId: Long): Long {

        Console.log("%s START", String.format("Index of :: Chat id = %s, Message id = %s ::", chatId, messageId))

        val latch = CountDownLatch(1, "SekurDataManager.indexOf")
        // -1 stays the answer on failure, on timeout, or when no message matches.
        val result = AtomicLong(-1)

        // This lookup runs on the calling thread, not inside exec; if the container is null
        // nothing counts the latch down and the wait below lasts the full 10 seconds.
        MessagesManager.obtain(chatId).messages?.getByChatId(chatId, object: OnObtain<LinkedBlockingQueue<MessageEntity>> {

            override fun onCompleted(data: LinkedBlockingQueue<MessageEntity>?) {

                for (message in data ?: emptyList()) {

                    if (message.id != null && message.hasValidId()) {

                        if (message.id == messageId) {

                            // Kotlin's Iterable.indexOf walks the queue again from the head to get
                            // the position of the matched entry.
                            val index = data?.indexOf(message) ?: 0

                            result.set(index.toLong())

                            Console.log("%s Position found")

                            // The break keeps the first match, so a repeated id reports its
                            // earliest position.
                            break
                        }
                    }
                }

                latch.countDown()
            }

            override fun onFailure(error: Throwable) {

                Console.error(logTag + " ERROR: " + error.message)
                latch.countDown()
            }
        })

        try {

            // This Boolean result shadows the AtomicLong only inside the try; the return below
            // reads the AtomicLong.
            val result = latch.await(10, TimeUnit.SECONDS)

            if (result) {

                Console.log("%s Latch OK")

            } else {

                Console.warning("%s Latch TIMED OUT")
            }

        } catch (e: Exception) {

            Console.error(e)
        }

        Console.log("%s END :: Position = %d", String.format("Index of :: Chat id = %s, Message id = %s ::", chatId, messageId),
            result.get())

        return result.get()
    }

    /**
     * Reports true when there is no data or when data has no last message for this chat, and false
     * only when a last message exists.
     */
    override fun isChatEmpty(chatId: Long, callback: OnObtain<Boolean>) {

        exec {

            val dto = data

            // hasLastMessage is read on a local copy of data, so a null check and a call on two
            // different values are avoided.
            callback.onCompleted(
                dto == null || !dto.hasLastMessage(chatId))
        }
    }

    /**
     * Synchronized so the check, delete and insert for one id are not interleaved with another
     * putNewMessage or putNewMessages call on this manager.
     */
    @Synchronized
    @Throws(IllegalArgumentException::class)
    override fun putNewMessage(message: MessageEntity, notify: Boolean): Long {

        return try {

            // A null id skips storing entirely, and the method then returns 0.
            message.id?.let { messageId ->

                val management = MessagesManager.obtain(message.chatId)

                val existing = management.obtain()?.getById(messageId)

                // A cached message with the same id is deleted first with notify false, so the
                // insert below replaces it and only the insert's notify setting applies.
                if (existing != null) {

                    management.obtain()?.delete(messageId, "putNewMessage.$messageId", false)
                }

                management.obtain()?.insert(message, "putNewMessage.$messageId", notify)
            }

            // Returns the stored id; any exception is recorded and 0 is returned, the same value
            // as for a null id.
            message.id ?: 0

        } catch (e: Throwable) {

            recordException(e)
            0
        }
    }

    /**
     * Only an already registered callback returns early; each newly registered callback starts its
     * own fetch, and whichever fetch finishes first notifies and unregisters every callback
     * registered at that moment.
     */
    @Synchronized
    override fun putNewMessages(chatId: Long, notify: Boolean, extCallback: OnObtain<Boolean>) {

        val initTag = "New message :: Put :: ChatId=$chatId ::"

        // The synchronized method keeps this check-then-create on the map from racing with another
        // caller.
        if (!newMessagesObtainCallbacks.containsKey(chatId)) {

            newMessagesObtainCallbacks[chatId] = Callbacks("Get new messages")

            Console.log("$initTag No yet registered for the new messages for the identifier = $chatId")
        }

        val registered = newMessagesObtainCallbacks[chatId]?.isRegistered(extCallback)

        if (registered == null || !registered) {

            newMessagesObtainCallbacks[chatId]?.register(extCallback)

            Console.log(initTag + " Registered for the new messages for the identifier = " + chatId +
                    ", count = " + newMessagesObtainCallbacks[chatId]?.size())

        } else {

            Console.log(initTag + " Already registered for the new messages for the identifier = " + chatId +
                    ", count = " + newMessagesObtainCallbacks[chatId]?.size())

            return
        }

        // Fans one outcome out to every registered callback and unregisters each after notifying,
        // so a later call with the same callback registers again and starts a new fetch.
        val onObtain = object : OnObtain<Boolean> {

            override fun onCompleted(result: Boolean?) {

                newMessagesObtainCallbacks[chatId]?.doOnAll(object: CallbackOperation<OnObtain<Boolean>> {

                    override fun perform(callback: OnObtain<Boolean>) {

                        val tag = initTag + " Notifying for the new messages for the identifier = " + chatId +
                                ", count = " + newMessagesObtainCallbacks[chatId]?.size()


                        Console.log(tag)

                        callback.onCompleted(result)

                        newMessagesObtainCallbacks[chatId]?.unregister(callback)

                        Console.log(initTag + " Notified for the new messages for the identifier = " + chatId +
                                ", count = " + newMessagesObtainCallbacks[chatId]?.size())

                    }

                }, "On new messages")
            }

            override fun onFailure(error: Throwable) {

                newMessagesObtainCallbacks[chatId]?.doOnAll(object: CallbackOperation<OnObtain<Boolean>> {

                    override fun perform(callback: OnObtain<Boolean>) {

                        val tag = initTag + " Notifying for the new messages failure for the identifier = " + chatId +
                                ", count = " + newMessagesObtainCallbacks[chatId]?.size()

                        Console.warning(tag)

                        callback.onFailure(error)

                        newMessagesObtainCallbacks[chatId]?.unregister(callback)

                        Console.warning(initTag + " Notified for the new messages failure for the identifier = " + chatId +
                                ", count = " + newMessagesObtainCallbacks[chatId]?.size())
                    }

                }, "On new messages failed")
            }
        }

        // Errors escaping the block are routed by exec's handler to onObtain.onFailure, so waiting
        // callbacks are told either way.
        exec({it ->

            val message = "$initTag ERROR: ${it.message}"

            Console.error(message)
            onObtain.onFailure(it)

        }) {

            Console.log("$initTag PRE-START")

            try {

                Console.log("$initTag START")

                // A missing cached user makes the !! throw a NullPointerException, which the catch
                // below turns into onFailure.
                val sip = UserCacheSingletonImpl.INSTANCE.get()!!.sipUsername

                Console.log("$initTag SIP obtained")

                // doChatId and withChat catch and log their own exceptions, so success is reported
                // whenever doChatId returns, even when a REST call failed.
                doChatId(initTag, sip, this, chatId, removeNegatives = true)

                Console.log("$initTag END")

                onObtain.onCompleted(true)

            } catch (e: Exception) {

                val message = "$initTag ERROR: ${e.message}"

                Console.error(message)
                onObtain.onFailure(e)
            }
        }
    }

    /**
     * Fire-and-forget form: the result is only logged and any failure is recorded.
     */
    override fun putChatsWithMessages(from: String, chatList: List<ChatWithMessages>, notify: Boolean) {

        putChatsWithMessages(
            "putChatsWithMessages(from='$from')",
            chatList, notify,

            object : OnObtain<Map<Long, ChatEntity>> {

                override fun onCompleted(data: Map<Long, ChatEntity>) {

                    Console.log("Got chats with messages populated :: Size=" + data.size)
                }

                override fun onFailure(error: Throwable) {

                    recordException(error)
                }
            })
    }

    override fun putChatsWithMessages(
        from: String, chatList: List<ChatWithMessages>, notify: Boolean, callback: OnObtain<Map<Long, ChatEntity>>
    ) {
        // Failures escaping this block go to the caller's callback and are also recorded.
        exec({

            callback.onFailure(it)

            recordException(it)

        }) {

            Console.log("%s Replacing cached chat list with new list with size of %d", logTag, chatList.size)
            Console.log("%s REPLACING :: START", logTag)

            // The origin tag is wrapped at each level; from 'sync' in the three-argument overload,
            // putChatsWithMessagesFull receives
            // putChatsWithMessages(from='putChatsWithMessages(from='sync')').
            putChatsWithMessagesFull("putChatsWithMessages(from='$from')", chatList, notify, callback)
        }
    }

    /**
     * After the chats are stored, relinks contacts for every cached chat the way linkContacts
     * does, then hands the caller a copy of the stored map.
     */
    override fun putChatsWithMessagesFull(
        from: String,
        list: List<ChatWithMessages>?, notify: Boolean,
        callback: OnObtain<Map<Long, ChatEntity>>
    ) {

        // This local who shadows the inherited who used elsewhere, and only the START and END logs
        // read it.
        val who = String.format("%s putChatsWithMessagesSync(from='%s') ::", logTag, from)

        Console.log("RETURN :: %s START", who)

        exec({

            callback.onFailure(it)

        }) {

            // The map handed to the callback is filled only from the result, so a null result
            // gives an empty map rather than null.
            val map = ConcurrentHashMap<Long, ChatEntity>()

            data?.chats?.transformAndPopulateChatsWithMessages(
                "putChatsWithMessagesFull(from='$from')", list, notify,

                object : OnObtain<Map<Long, ChatEntity>> {

                    override fun onCompleted(result: Map<Long, ChatEntity>?) {

                        Console.log("%s %s", "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::", "START")

                        // data here is the manager's own, because this callback's parameter is
                        // named result.
                        val all = data?.chats?.all ?: CopyOnWriteArrayList()

                        Console.log("%s %s", "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                            "Got chats")

                        all.forEach { chat ->

                            Console.log("%s %s", "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                "For chat ID :: ${chat?.id}")

                            val chatId = chat?.id

                            Console.log("%s %s", "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                "Chat ID :: ${chatId}")

                            if (chatId != null) {

                                val contactList: MutableList<Contact> = ArrayList()
                                val accountIds = chat.accountsIdsParsed

                                Console.log("%s %s", "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                    "Got account IDs")

                                accountIds.forEach {

                                    val accountId = it as Long

                                    Console.log("%s %s",
                                        "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                        "For account ID :: ${accountId}")

                                    // Each lookup has its own try, so a failed lookup drops only
                                    // that contact and the chat's other accounts are still tried.
                                    try {

                                        val contact = ContactsManager.obtain().obtain()
                                            ?.getContactByAccountId(accountId)

                                        if (contact != null) {

                                            Console.log("%s %s",
                                                "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                                "Adding contact into list :: START")

                                            contactList.add(contact)

                                            Console.log("%s %s",
                                                "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                                "Adding contact into list :: END")

                                        } else {

                                            Console.log("%s %s", "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                                "Null contact")
                                        }

                                    } catch (e: Throwable) {

                                        recordException(e)
                                    }
                                }

                                Console.log("%s %s", "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                    "Populate contacts list for the chat :: START")

                                // A populate failure is recorded per chat, so the remaining chats
                                // are still linked and the callback below still runs.
                                try {

                                    ContactsManager.obtain().obtain()?.populate(chatId, contactList, notify)

                                    Console.log("%s %s",
                                        "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                        "Populate contacts list for the chat :: END")

                                } catch (e: Throwable) {

                                    recordException(e)
                                }

                            } else {

                                Console.log("%s %s", "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::",
                                    "Null chat ID")
                            }
                        }

                        Console.log("%s %s", "ChatsCacheImpl :: putChatsWithMessages :: onCompleted ::", "END")

                        result?.entries?.let {

                            map.putAll(it.map { entry -> entry.key to entry.value}.toMap())
                        }

                        callback.onCompleted(map)

                        Console.log("RETURN :: %s END", who)
                    }

                    override fun onFailure(error: Throwable) {

                        callback.onFailure(error)
                    }
                })
        }
    }

    /**
     * Starts storing the messages through transformAndPopulate and does not wait for its callback
     * before storing the shares of file-share messages.
     */
    override fun putMessages(
        chatId: Long,
        messageList: List<Message>,
        notify: Boolean,
        callback: OnObtain<List<MessageEntity>>,
        from: String?
    ) {

        exec {

            val messageTag = "${hashCode()} :: Obtaining message list for chat :: Caching :: From '$from' ::"

            Console.log("%s %d :: START, size: %d", messageTag, chatId, messageList.size)

            val obtainCallback = object : OnObtain<List<MessageEntity>> {

                override fun onCompleted(data: List<MessageEntity>?) {

                    if (data?.isEmpty() == true) {

                        Console.log("%s %d :: Passing to callback, size='EMPTY'", messageTag, chatId)

                    } else {

                        Console.log("%s %d :: Passing to callback, size = %d, last = %s",
                            messageTag, chatId, data?.size, data?.lastOrNull()?.getText())
                    }

                    // Both a null and an empty list reach the caller as an empty list.
                    callback.onCompleted(data ?: emptyList())
                }

                override fun onFailure(error: Throwable) {

                    Console.log("%s %d :: ERROR", messageTag, chatId)

                    callback.onFailure(error)
                }
            }

            // If the chat has no messages container the callback is never called, but the shares
            // below are still stored.
            val messagesDC = MessagesManager.obtain(chatId).messages

            messagesDC?.transformAndPopulate(chatId, messageList, "$who.putMessages(from=$from)", notify, obtainCallback)

            val fileShareEntities = LinkedList<FileShareEntity>()

            messageList.forEach {

                if (it.isFileShare()) {

                    try {

                        getFileShareEntity(it).let { share -> fileShareEntities.add(share) }

                    } catch (e: IllegalArgumentException) {

                        recordException(e)
                    }
                }
            }

            // Shares are populated with notify false whatever the caller asked for.
            data?.shares?.populate(fileShareEntities, false)
        }
    }

    /**
     * Returns true only when both the message and the share inserts report true; a message
     * inserted before a failed share insert stays in the cache.
     */
    @Throws(IllegalArgumentException::class)
    override fun putShare(message: MessageEntity, share: FileShareEntity, notify: Boolean): Boolean {

        try {

            // obtain() supplies the data object whose shares receive the new share.
            val cached = obtain()

            val messages = MessagesManager.obtain(message.chatId).messages

            if (messages?.insert(message, "putShare", notify) == true) {

                if (cached?.shares?.insert(share, "putShare", notify) == true) {

                    // The message is marked as a share with the share's fileShareId only after
                    // both inserts succeed, and the shares are then refreshed.
                    messages.setIsShare(message, share.fileShareId, notify)

                    cached.shares?.refresh(notify)

                    return true
                }

                Console.error("Failed to insert share")

            } else {

                Console.error("Failed to insert message")
            }

        } catch (e: Throwable) {

            recordException(e)
        }

        return false
    }

    /**
     * Reflects only the loaded flag, which load sets; nothing else is checked here.
     */
    fun isLazyReady() = loaded.get()

    override fun isLoaded() = isLazyReady()

    /**
     * Only flips the flag; no stored data is read in this method.
     */
    override fun load() {

       loaded.set(true)
    }

    /**
     * Errors from the parent reset, whether thrown at once or reported later, both reach the
     * caller's onFailure.
     */
    override fun reset(arg: String, callback: OnObtain<Boolean>) {

        val tag = logTag + " :: Reset ::"

        Console.log("$tag START")

        try {

            super.reset("$who.reset(from='$arg')", object : OnObtain<Boolean> {

                override fun onCompleted(result: Boolean?) {

                    Console.log("$tag Parent reset completed :: Success = $result")

                    callback.onCompleted(result)
                }

                override fun onFailure(error: Throwable) {

                    val message = "$tag Parent reset failed :: Error='${error.message}'"

                    Console.error(message)

                    callback.onFailure(error)
                }
            })

        } catch (e: Throwable) {

            val message = "$tag Reset failed :: Error='${e.message}'"

            Console.error(message)

            callback.onFailure(e)
        }
    }

    /**
     * Fetches one chat's details with a blocking execute call, stores the chat with notify false,
     * then loads its messages through withChat; an unsuccessful response or an empty body stops
     * before both steps.
     */
    private fun doChatId(
        s: String,
        sip: String,
        manager: SekurDataManager,
        chatId: Long,
        removeNegatives: Boolean = false
    ) {

        val tagC = "$s Do chat ::"

        Console.log("$tagC START :: Remove negatives = $removeNegatives, Chat Id = ${chatId}")

        try {

            Console.log("$tagC Obtaining chat :: START :: Chat Id = ${chatId}")

            val api: RestApi = RestApiImpl.INSTANCE
            val ch = api.chatDetails(sip, chatId).execute()

            Console.log("${api.tag} Chat details :: END")

            val chat = if (ch.isSuccessful) {

                ch.body()

            } else {

                Console.error("$tagC  ERROR: Failure")
                null
            }

            if (chat != null) {

                val latch = CountDownLatch(1, "SekurDataManager.doChatId")

                // withChat runs from both callback outcomes, so messages are still fetched when
                // storing the chat fails.
                manager.put(chat, false, object : OnObtain<ChatEntity> {

                    override fun onCompleted(result: ChatEntity?) {

                        withChat(tagC, sip, chatId, manager)
                        latch.countDown()
                    }

                    override fun onFailure(error: Throwable) {

                        withChat(tagC, sip, chatId, manager)
                        latch.countDown()
                    }
                })

                // The wait caps doChatId at 30 seconds; on timeout only an error is logged, and
                // withChat may still run later from the callback.
                if (!latch.await(30, TimeUnit.SECONDS)) {

                    Console.error("$tagC  ERROR: Timeout")
                }
            }

        } catch (e: Exception) {

            val message = "$tagC ERROR: ${e.message}"

            Console.error(message)
        }
    }

    /**
     * Fetches a page of the chat's messages with a blocking execute call and stores each one
     * through putNewMessage; any exception is logged and swallowed, so the caller never sees it.
     */
    private fun withChat(tagC: String, sip: String, chatId: Long, cacheDM: SekurDataManager) {

        Console.log("$tagC With chat :: START")

        try {

            val api: RestApi = RestApiImpl.INSTANCE
            val ch = api.pageMessages(sip, chatId, null, 15).execute()

            Console.log("${api.tag} Page messages (2) :: END")

            Console.log("$tagC MESSAGING API :: PAGING :: END :: Cha tId = $chatId")

            if (!ch.isSuccessful) {

                Console.error("$tagC  ERROR: Failure")
                return
            }

            Console.log("$tagC MESSAGING API :: PAGING :: RESPONSE SUCCESS")

            val messages = ch.body()

            // A null body skips caching, and an empty list still reaches the refresh below.
            messages?.let { msg ->

                if (msg.isEmpty()) {

                    Console.log("$tagC MESSAGING API :: PAGING :: Last message text = none")

                } else {

                    Console.log("$tagC MESSAGING API :: PAGING :: Last message text = '${msg.lastOrNull()?.getMessage()}', First message text = '${msg.firstOrNull()?.getMessage()}'")
                }

                Console.log("$tagC Caching the messages :: START :: Count = ${msg.size}")

                msg.forEach { message ->

                    if (message != null) {

                        val entity = Messages.transform(chatId, message)

                        // putNewMessage replaces a cached message with the same id, so fetching
                        // the same page twice does not duplicate messages.
                        cacheDM.putNewMessage(entity, false)
                    }
                }

                // Each message is stored with notify false, and refresh is then called once with
                // true for the whole chat.
                MessagesManager.obtain(chatId).obtain()?.refresh(true)

                Console.log("$tagC Caching the messages :: END")
            }

        } catch (e: Exception) {

            val message = "$tagC ERROR: ${e.message}"

            Console.error(message)
        }
    }
}
