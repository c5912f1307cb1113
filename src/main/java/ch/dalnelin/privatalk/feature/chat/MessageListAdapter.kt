/*
 * Shows one chat's messages in a RecyclerView with four bubble layouts, keeping message, view-type
 * and item-id lookups by position in a per-chat cache held by a companion object, so the data
 * outlives any single adapter. Data comes from a ListWrapper that data() builds on first use. The
 * wrapper's change callback feeds doOnChange, which uses the action string to choose among a
 * silent cache update, keeping the last known size, or item-level notifications. refreshCache
 * reads the wrapper size, computes a small content hash and writes dataSize, lastValidDataSize,
 * the version and the valid flag. getItemCount, getItem and onBindViewHolder read those shared
 * fields instead of asking the wrapper directly. Once a nonzero size has been recorded, an empty
 * wrapper result keeps the old count in the paths shown here.
 */
package ch.dalnelin.privatalk.feature.chat

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.activity.message.MessageActivityDialogHandler
import ch.dalnelin.privatalk.activity.message.MessageListActivity
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.message.Messaging
import ch.dalnelin.privatalk.feature.chat.view_holder.IncomingMessageViewHolder
import ch.dalnelin.privatalk.feature.chat.view_holder.IncomingShareViewHolder
import ch.dalnelin.privatalk.feature.chat.view_holder.MessageViewHolder
import ch.dalnelin.privatalk.feature.chat.view_holder.OutgoingMessageViewHolder
import ch.dalnelin.privatalk.feature.chat.view_holder.OutgoingShareViewHolder
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.data.access.DataAccess
import com.dalrovia.commons.data.wrapper.list.ListWrapper
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUI
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.filtering.FilterAsync
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.management.DataPushResult
import com.dalrovia.commons.modification.OnChangeCompleted
import com.dalrovia.commons.obtain.Obtain
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.ui.CollectionView
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The adapter is built from caller-supplied parts. chatId and query are read through Obtain on
 * each use. parent is the list view that gets notifications and scroll calls. retryCallback and
 * dialogHandler go to every view holder. sortFilters go to the ListWrapper. onEndNear is an
 * optional hook for loading more. onLongClick gets the chat id, message id and view type of a
 * long-pressed row.
 */
class MessageListAdapter(

    private val chatId: Obtain<Long>,
    private val parent: CollectionView,
    private val context: BaseActivity,
    private val query: Obtain<String>,
    private val onChange: OnChangeCompleted,
    private val retryCallback: MessageRetryCallback,
    private val dialogHandler: MessageActivityDialogHandler,
    private val sortFilters: List<FilterAsync<MessageEntity>>,
    private val onEndNear: Runnable? = null,
    private val onLongClick: (chatId: Long, messageId: Long, viewType: Int) -> Unit

) : RecyclerView.Adapter<MessageViewHolder>() {

    /**
     * The companion holds state shared by every adapter instance in the process, keyed by chat id,
     * so a new adapter for the same chat starts from the sizes and lookups the previous one left
     * behind.
     */
    companion object {

        /**
         * Prefix put in front of most log lines written by this adapter.
         */
        const val TAG = "Message list adapter ::"

        /**
         * Get chat-specific persistent cache (PUBLIC ACCESS)
         * This can be used by other components to access consistent data
         */
        fun getCacheForChat(chatId: Long): PersistentCache.ChatCache {

            // Hands out the same mutable ChatCache the adapter uses, creating an empty one on
            // first request. Changes made by other components are therefore seen by the adapter,
            // and the reverse holds too.
            return PersistentCache.getOrCreateCache(chatId)
        }

        /**
         * Persistent cache that survives adapter recreation
         * Organized by chat ID to prevent cross-chat contamination
         */
        object PersistentCache {

            // Chat caches keyed by chat ID
            private val chatCaches = mutableMapOf<Long, ChatCache>()

            // Global data version counter for all caches
            val globalDataVersion = AtomicLong(System.currentTimeMillis())

            /**
             * Per-chat cache container
             */
            data class ChatCache(

                var dataSize: Int = 0,
                var dataVersion: Long = 0,
                val messageCache: MutableMap<Int, MessageEntity> = ConcurrentHashMap(),
                val viewTypeCache: MutableMap<Int, Int> = ConcurrentHashMap(),
                val itemIdCache: MutableMap<Int, Long> = ConcurrentHashMap(),
                var isValid: Boolean = false,
                var lastAccessTime: Long = System.currentTimeMillis(),
                var lastValidDataSize: Int = 0,
                var lastValidDataHash: Int = 0
            )

            /**
             * Get or create cache for a specific chat
             */
            fun getOrCreateCache(chatId: Long): ChatCache {

                // getOrPut adds a default ChatCache the first time a chat id is asked for. The
                // backing map is a plain mutableMapOf with no lock around it in this object.
                return chatCaches.getOrPut(chatId) {

                    // A fresh cache starts invalid, with zero sizes and hash, empty maps, and
                    // lastAccessTime set to creation time.
                    ChatCache()
                }
            }

            /**
             * Clean up old caches to prevent memory leaks
             * Removes caches that haven't been accessed in the last 30 minutes
             */
            fun cleanupOldCaches() {

                // 30 * 60 * 1000 = 1,800,000 ms. In this code, lastAccessTime is refreshed only by
                // the adapter's cacheValid setter, so a chat whose valid flag has not been written
                // for that long is treated as old.
                val cutoffTime = System.currentTimeMillis() - (30 * 60 * 1000) // 30 minutes

                // removeAll on the entries view removes entries from the map itself. This runs in
                // every adapter's init block, so opening one chat can drop the caches of others.
                // If this chat's own entry is dropped, the adapter's lazy persistentCache later
                // creates an empty replacement.
                chatCaches.entries.removeAll { (_, cache) ->

                    cache.lastAccessTime < cutoffTime
                }
            }

            /**
             * Get cache for a specific chat
             */
            fun getCacheForChat(chatId: Long): ChatCache {

                // Does the same as getOrCreateCache. The adapter's lazy persistentCache goes
                // through this one, so a missing chat always gets a new entry.
                return chatCaches.getOrPut(chatId) { ChatCache() }
            }

            /**
             * Invalidate cache for a specific chat
             */
            fun invalidateCacheForChat(chatId: Long) {

                // Does nothing when the chat has no cache entry. Unlike the two getters, it does
                // not create one.
                chatCaches[chatId]?.let { cache ->

                    cache.isValid = false
                    // Only the three position-keyed maps and the flag are reset. dataSize,
                    // lastValidDataSize and the hash stay, so the count an adapter reports is
                    // unchanged while items are fetched again from the wrapper on demand.
                    cache.messageCache.clear()
                    cache.viewTypeCache.clear()
                    cache.itemIdCache.clear()
                }
            }
        }
    }

    /**
     * Set by getManager on its first successful call and returned as-is afterwards. Data access in
     * getDataAccess reads it before trying to obtain one itself.
     */
    private var manager: MessagesManager? = null
    /**
     * Built lazily by data() and cleared by reset(). getItem, getItemCount and refreshCache read
     * this field directly as well as through data().
     */
    private var wrap: ListWrapper<MessageEntity, Long, MessagesManager>? = null
    /**
     * Used only in data() as the lock for building the wrapper, with a second null check inside
     * the lock so that only one wrapper is assigned.
     */
    private val dataLock = Any()
    /**
     * Re-entry guard for doOnChange. A call that arrives while it is set is dropped, not queued.
     * Every path that sets it clears it again before returning.
     */
    private val applyingChange = AtomicBoolean(false)
    /**
     * Positions at which onEndNear has already fired, so a given position triggers a load at most
     * once for this adapter instance. Nothing here ever clears the list.
     */
    private val loadedPositions = mutableListOf<Int>()

    // Current chat's cache from persistent storage
    private val persistentCache: PersistentCache.ChatCache by lazy {

        // chatId is read once, at first access, and that first access happens in init. A later
        // change in what chatId returns does not switch this adapter to another chat's cache.
        val chatId = this.chatId.obtain()

        // Goes through the creating getter, so the adapter always gets a non-null cache, even when
        // cleanupOldCaches has just removed this chat's entry.
        PersistentCache.getCacheForChat(chatId)
    }

    /**
     * Order matters here. Cleanup runs before the first touch of persistentCache, so a cache older
     * than 30 minutes is dropped and replaced by an empty, invalid one. hasExistingCache is then
     * decided from that state.
     */
    init {

        // Clean up old caches first to free space
        PersistentCache.cleanupOldCaches()

        // Check if we have existing cache for this chat
        val hasExistingCache = persistentCache.isValid && persistentCache.dataSize > 0

        // A reused cache lets getItemCount report the old size straight away, before the manager
        // and wrapper exist.
        if (hasExistingCache) {

            Console.log(

                "$TAG Found existing cache with ${persistentCache.dataSize} items, reusing for instant performance"
            )
        }

        // Initialize data access in background to prevent blocking
        exec {

            // The block passed to exec obtains the manager, then either preloads or refreshes. Any
            // throwable is logged and recorded, and the adapter keeps running on whatever the
            // cache already holds.
            try {

                // The DataAccess built here is discarded after this call. Its purpose is to get
                // the manager stored in the manager field through getManager.
                getManager(getDataAccess().getManagerAccess())

                Console.log("$TAG Manager initialized successfully")

                // hasExistingCache was captured before the exec block, so the choice reflects the
                // cache state at construction, not at the time the block runs.
                if (!hasExistingCache) {

                    Console.log("$TAG No existing cache found, preloading data")

                    // Only preload if no existing cache
                    preloadDataCache()

                } else {

                    // refreshCache compares a fresh hash against the stored lastValidDataHash, and
                    // bumps the version only when the content differs.
                    Console.log("$TAG Using existing cache, updating if needed")

                    // Use existing cache but update it if needed
                    refreshCache()
                }

            } catch (th: Throwable) {

                // Failure leaves manager null. The DataAccess obtain method will call getManager
                // again the next time data is requested.
                Console.log("$TAG Manager initialization failed: ${th.message}")

                // recordException comes from the commons extensions. The same exception is also
                // logged by message just above.
                recordException(th)
            }
        }

        // With stable ids, RecyclerView uses getItemId to match rows across notifyDataSetChanged.
        // The ids here are message ids cached per position in itemIdCache.
        setHasStableIds(true)
    }

    /**
     * Maps each of the four MessageEntity type constants to its own layout and holder. Any other
     * value is logged as an error and gets the plain incoming layout, so binding still has a
     * holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {

        // The type values come from getItemViewType, which only returns these four constants,
        // including in its fallbacks.
        MessageEntity.INCOMING -> createIncomingViewHolder(parent)
        MessageEntity.OUTGOING -> createOutgoingViewHolder(parent)
        MessageEntity.INCOMING_SHARE -> createIncomingShareViewHolder(parent)
        MessageEntity.OUTGOING_SHARE -> createOutgoingShareViewHolder(parent)

        else -> {

            // Logged with the unexpected value so a new type constant without a layout shows up in
            // the logs.
            Console.error("Unknown item type: %s", viewType)
            createIncomingViewHolder(parent)
        }
    }

    /**
     * Only the first payload is inspected, and only when it is a String. Known keys refresh one
     * part of the holder and return, even when getItem gives null. Any other payload, such as the
     * "partial_update" sent by performGranularUpdate, falls through to the full bind below.
     */
    override fun onBindViewHolder(vh: MessageViewHolder, pos: Int, payloads: MutableList<Any>) {

        // Handle partial updates for better performance
        if (payloads.isNotEmpty()) {

            val payload = payloads[0] as? String

            when (payload) {

                "upload_complete" -> {

                    // "upload_complete" and "status_update" both end in updateMessageStatus. The
                    // two keys differ only in their log text.
                    val message = getItem(pos)

                    message?.let {

                        vh.updateMessageStatus(it)

                        Console.log("$TAG Partial update: upload complete for position $pos")
                    }

                    return
                }

                "status_update" -> {

                    val message = getItem(pos)

                    message?.let {

                        vh.updateMessageStatus(it)

                        Console.log("$TAG Partial update: message status for position $pos")
                    }

                    return
                }

                "read_status" -> {

                    // Read receipts are redrawn without touching visibility, alpha or listeners,
                    // which only the full bind sets.
                    val message = getItem(pos)

                    message?.let {

                        vh.updateReadStatus(it)

                        Console.log("$TAG Partial update: read status for position $pos")
                    }

                    return
                }

                "context_update" -> {

                    val message = getItem(pos)

                    message?.let {

                        // updateContext is the only partial update that also receives the adapter
                        // position.
                        vh.updateContext(it, pos)

                        Console.log("$TAG Partial update: context for position $pos")
                    }

                    return
                }

                "upload_progress" -> {

                    val message = getItem(pos)

                    message?.let {

                        // Sent as a payload so progress changes redraw the bar without rebuilding
                        // the whole bubble.
                        vh.updateUploadProgress(it)

                        Console.log("$TAG Partial update: upload progress for position $pos")
                    }

                    return
                }
            }
        }

        // Fallback to full binding
        onBindViewHolder(vh, pos)
    }

    /**
     * A full bind checks the position against the cached size, fetches the message, and hides rows
     * that are missing or deleted. It then applies the search highlight, initializes the holder
     * and marks unread messages read. Finally it may fire onEndNear and attaches the long-press
     * listener. Any throwable hides the row instead of crashing.
     */
    override fun onBindViewHolder(vh: MessageViewHolder, pos: Int) {

        try {

            // Ensure we have valid data size (use persistent cache if current is 0)
            val actualDataSize = when {

                // The branches are tried in order. Example: dataSize 0 and lastValidDataSize 40
                // restores dataSize to 40, so position 39 passes the bounds check below. With both
                // at zero and the flag false, refreshCache runs first and its result is used.
                persistentCache.dataSize > 0 -> persistentCache.dataSize
                persistentCache.lastValidDataSize > 0 -> {

                    persistentCache.dataSize = persistentCache.lastValidDataSize

                    persistentCache.dataSize
                }

                !persistentCache.isValid -> {

                    refreshCache()

                    persistentCache.dataSize
                }

                else -> persistentCache.dataSize
            }

            // Additional safety check
            if (pos < 0 || pos >= actualDataSize) {

                // Hiding instead of throwing keeps RecyclerView running when its count and the
                // cache disagree. The row stays GONE until a later bind reaches the VISIBLE line
                // below.
                Console.log("$TAG onBindViewHolder position $pos out of bounds (size: $actualDataSize)")

                vh.itemView.visibility = View.GONE

                return
            }

            // getItem returns null while the wrapper has fewer items than the cached size, for
            // example during a reload.
            val message = getItem(pos) ?: run {

                vh.itemView.visibility = View.GONE

                return
            }

            // Check if message is deleted and hide the item if it is
            if (message.isDeleted()) {

                // Deleted messages still take up a position and count toward getItemCount. They
                // are only collapsed visually.
                vh.itemView.visibility = View.GONE

                return
            }

            // Holders are recycled, so a view hidden for an earlier position must be shown again
            // here.
            vh.itemView.visibility = View.VISIBLE

            // A nonempty query dims every row that does not contain it. Example: query "Hi"
            // becomes "hi", text "Hi there" matches and gets alpha 1, while "Bye" gets 0.2.
            // Locale.ROOT keeps the lowercasing independent of the device language.
            val lowercaseQuery = query.obtain().lowercase(Locale.ROOT)

            if (lowercaseQuery.isNotEmpty()) {

                val lowercaseText = message.getText()?.lowercase(Locale.ROOT)

                when {

                    lowercaseText?.contains(lowercaseQuery) == true -> {

                        vh.itemView.alpha = 1F
                    }

                    // When the message's own text does not match, the quoted message is loaded
                    // through the chats repository by chat id, with the quote converted to Long.
                    // The row stays bright if the quoted text matches.
                    message.quote != null -> {

                        val quotedMessage = ChatsRepositorySingletonImpl.INSTANCE.getMessage(

                            message.chatId,
                            message.quote!!.toLong()
                        )

                        val lowercaseQuotedText = quotedMessage?.getText()?.lowercase(Locale.ROOT)

                        if (lowercaseQuotedText?.contains(lowercaseQuery) == true) {

                            vh.itemView.alpha = 1F

                        } else {
                            vh.itemView.alpha = 0.2F
                        }
                    }

                    else -> {

                        vh.itemView.alpha = 0.2F
                    }
                }

            } else {

                // Clearing the query restores full opacity on rebind, since recycled views keep
                // the last alpha they were given.
                vh.itemView.alpha = 1F
            }

            // vh.view is separate from itemView and is made visible before the holder fills it
            // from the message.
            vh.view.visibility = View.VISIBLE
            vh.initialize(message)

            // Every full bind of an unread message queues another markMessageAsRead through exec,
            // until the message reports itself as read.
            if (!message.isRead()) {

                exec {

                    Messaging.markMessageAsRead(message, false)
                }
            }

            // Logged on every bind, whether or not the message was unread.
            Console.log("%s %s: START", "Mark as read ::", message.id)

            // Get the view type for the click event
            val viewType = getItemViewType(pos)

            // data() may build the wrapper here if it does not exist yet. A null result makes the
            // check below compare against 0.
            val list = data()?.list

            // Detect scrolling near the end of the list
            if (!loadedPositions.contains(pos) && pos <= (list?.lastIndex ?: 0)) {

                onEndNear?.let {

                    when {

                        // When user is 30 items away from the end
                        itemCount > 30 && pos == (itemCount - 30) -> {

                            loadedPositions.add(pos)

                            it.run()
                        }

                        // When user is 10 items away from the end
                        itemCount > 10 && pos == (itemCount - 10) -> {

                            loadedPositions.add(pos)

                            it.run()
                        }

                        // Fallback for smaller lists
                        itemCount > 0 && pos == (itemCount / 2) -> {

                            loadedPositions.add(pos)

                            it.run()
                        }
                    }
                }
            }

            // Create a simplified long click listener with better error handling
            val unifiedLongClickListener = View.OnLongClickListener {

                try {

                    Console.log("$TAG Long click detected at position $pos")

                    // Always post to main thread to be safe
                    Executor.MAIN.execute {

                        try {

                            // Get chat data safely
                            val data = getData()
                            val chats = data?.chats
                            val chat = if (data != null && chats != null) {

                                chats.getById(message.chatId)
                            } else null

                            if (chat != null) {

                                Console.log("On long press: chat = %s, message = %s", chat.getId(), message.getId())

                                // Call the long click handler
                                onLongClick.invoke(

                                    chat.getId() ?: 0L,
                                    message.getId() ?: 0L,
                                    viewType
                                )

                            } else {

                                Console.warning("On long press: null chat")
                            }

                        } catch (th: Exception) {

                            recordException(th)
                        }
                    }

                } catch (th: Exception) {

                    recordException(th)
                }

                true // Always consume the event
            }

            // Set up long click listeners on all parts of the item
            fun setupLongClickListeners() {

                // The holder's views are nullable. Each one gets the same listener only when
                // present, while itemView is always set because it is non-null.
                val v = vh.view
                val messageLayout = vh.messageLayout
                val messageTextView = vh.messageTextView
                val quoteLayout = vh.quoteLayout
                val quoteMessageText = vh.quoteMessageText
                val itemView = vh.itemView
                val root = vh.root

                // Disable text selection to prevent interference
                if (quoteMessageText != null) {

                    // Selectable or focusable TextViews handle long presses themselves, so their
                    // selection is turned off here before the shared listener is attached.
                    quoteMessageText.setTextIsSelectable(false)

                    quoteMessageText.isFocusable = false

                    quoteMessageText.isFocusableInTouchMode = false
                }

                if (messageTextView != null) {

                    messageTextView.setTextIsSelectable(false)
                }

                if (v != null) {

                    // Attaching one listener to every nested view means a long press reports the
                    // same chat, message and type whichever child receives the touch.
                    v.setOnLongClickListener(unifiedLongClickListener)
                }

                if (messageTextView != null) {

                    messageTextView.setOnLongClickListener(unifiedLongClickListener)
                }

                if (messageLayout != null) {

                    messageLayout.setOnLongClickListener(unifiedLongClickListener)
                }

                if (quoteLayout != null) {

                    quoteLayout.setOnLongClickListener(unifiedLongClickListener)
                }

                if (quoteMessageText != null) {

                    quoteMessageText.setOnLongClickListener(unifiedLongClickListener)
                }

                if (root != null) {

                    // Set on both root and itemView for maximum compatibility
                    root.setOnLongClickListener(unifiedLongClickListener)
                }

                // Also set on itemView directly
                itemView.setOnLongClickListener(unifiedLongClickListener)

                // Records which of the optional views existed, which helps when a layout lacks one
                // of them.
                Console.log(

                    "$TAG Long click listeners set for position $pos - v=${v != null}, text=${messageTextView != null}, layout=${messageLayout != null}, quote=${quoteLayout != null}, quoteText=${quoteMessageText != null}, root=${root != null}, itemView=true"
                )
            }

            // Initial setup
            setupLongClickListeners()

            // Re-apply long click listeners after a delay to ensure they persist
            vh.itemView.postDelayed({

                // Runs 100 ms after this bind on the item view's queue and repeats the same
                // attachments with the listener built for this bind. Errors are only logged.
                try {

                    setupLongClickListeners()

                    Console.log("$TAG Long click listeners re-applied with delay for position $pos")

                } catch (th: Exception) {

                    Console.log("$TAG Error re-applying long click listeners: ${th.message}")
                }

            }, 100)

        } catch (th: Throwable) {

            // A failure anywhere in binding is recorded, and the row is collapsed instead of
            // passed on.
            recordException(th)

            // Just hide the item instead of throwing
            vh.itemView.visibility = View.GONE
        }
    }

    /**
     * getItemCount works from the shared cache, not the wrapper. It restores dataSize from
     * lastValidDataSize when it has dropped to zero, and refreshes when the cache is marked
     * invalid. A refresh that returns zero is undone, and the first nonzero count is recorded. On
     * exception it returns the largest size it knows.
     */
    override fun getItemCount(): Int {

        return try {

            // Restore the size from the persistent cache if the current size was lost
            if (persistentCache.dataSize == 0 && persistentCache.lastValidDataSize > 0) {

                // dataSize 0 with lastValidDataSize 25 sets dataSize to 25 and marks the cache
                // valid, so the refresh below is skipped.
                Console.log("$TAG CRITICAL: getItemCount restoring ${persistentCache.lastValidDataSize} messages from persistent cache")

                cachedDataSize = persistentCache.lastValidDataSize

                cacheValid = true
            }

            // Initialize cache if needed
            if (!cacheValid) {

                // Sizes are captured before the refresh so that a refresh ending at zero can be
                // rolled back to them.
                val previousDataSize = cachedDataSize
                val previousLastValidSize = persistentCache.lastValidDataSize

                refreshCache()

                // Prevent data loss if refresh fails
                if (cachedDataSize == 0 && (previousDataSize > 0 || previousLastValidSize > 0)) {

                    // The previous last valid size wins over the previous data size. Example:
                    // previous 12 and last valid 15 gives 15.
                    cachedDataSize = if (previousLastValidSize > 0) previousLastValidSize else previousDataSize

                    persistentCache.lastValidDataSize = cachedDataSize
                    cacheValid = true

                    Console.log("$TAG Prevented data loss during refresh, restored $cachedDataSize items")
                }
            }

            // The wrapper size is read only to decide isDataLoading. A wrapper that throws on size
            // counts as 0.
            val currentWrap = wrap

            val wrapperSize = if (currentWrap != null) {

                try {

                    currentWrap.size

                } catch (th: Exception) {

                    0
                }

            } else {

                0
            }

            // Wrapper exists but is still empty while previous data is known
            val isDataLoading = currentWrap != null && wrapperSize == 0 && persistentCache.lastValidDataSize > 0

            // A nonzero dataSize is returned as-is. Otherwise a nonzero lastValidDataSize is
            // copied back into dataSize and returned.
            val actualDataSize = when {

                cachedDataSize > 0 -> cachedDataSize

                persistentCache.lastValidDataSize > 0 -> {

                    cachedDataSize = persistentCache.lastValidDataSize

                    cachedDataSize
                }

                !isDataLoading -> {

                    // Determine if this is a message operation
                    val stackTrace = Thread.currentThread().stackTrace
                    val isFromMessageListActivity = stackTrace.any {

                        it.className.contains("MessageListActivity") &&
                                (it.methodName.contains("onMessageSent") ||
                                        it.methodName.contains("onMessageDelivered") ||
                                        it.methodName.contains("onUploadSent") ||
                                        it.methodName.contains("onUploadStarted"))
                    }

                    if (isFromMessageListActivity && persistentCache.lastValidDataSize > 0) {

                        Console.log("$TAG Message sending operation detected, using last valid size: ${persistentCache.lastValidDataSize}")

                        persistentCache.lastValidDataSize

                    } else {

                        cachedDataSize
                    }
                }

                else -> {

                    // Still loading - return last valid size
                    Console.log("$TAG Data is being loaded, using last valid size: ${persistentCache.lastValidDataSize}")

                    persistentCache.lastValidDataSize
                }
            }

            if (actualDataSize > 0 && persistentCache.lastValidDataSize == 0) {

                Console.log("$TAG Early cache initialization: setting persistentCache.lastValidDataSize = $actualDataSize")

                // The first nonzero count this method computes becomes the floor that refreshCache
                // and doOnChange later keep when the wrapper reports empty.
                persistentCache.lastValidDataSize = actualDataSize
            }

            if (actualDataSize > 0 && cachedDataSize == 0) {

                Console.log("$TAG Final recovery: Setting cachedDataSize to $actualDataSize")

                // Keeps dataSize in step with the returned value, so getItem and onBindViewHolder
                // bounds checks agree with the count RecyclerView was given.
                cachedDataSize = actualDataSize
            }

            actualDataSize

        } catch (th: Exception) {

            // Return last known valid count instead of throwing or returning 0
            val fallbackCount = maxOf(persistentCache.lastValidDataSize, maxOf(cachedDataSize, persistentCache.dataSize))

            // Example: lastValidDataSize 30, cached size 0 and dataSize 0 gives 30. RecyclerView
            // keeps the old rows, and their binds are handled by the bounds checks.
            Console.log("$TAG getItemCount exception, returning fallback: $fallbackCount")

            fallbackCount
        }
    }

    override fun getItemId(position: Int): Long {

        // Ids are cached by position, so the value is the message id found at that position when
        // first asked. Example: position 3 holding message id 812 stores 3 → 812. If an exception
        // occurs, -1 is stored for that position and returned until the map is cleared.
        return try {

            // IDs are cached by position. -1 equals RecyclerView.NO_ID and is not cached here, so
            // a position read before its data arrived is looked up again on the next call.
            persistentCache.itemIdCache[position] ?: run {

                // The bounds use the cached dataSize, so positions past it get -1 without touching
                // the wrapper.
                val itemId = if (position >= 0 && position < persistentCache.dataSize) {

                    getItem(position)?.getId() ?: -1L

                } else -1L

                // Only real ids are stored, which lets an early -1 be looked up again once data
                // arrives.
                if (itemId != -1L) persistentCache.itemIdCache[position] = itemId

                itemId
            }

        } catch (th: Exception) {

            // Cache and return -1 instead of throwing
            persistentCache.itemIdCache[position] = -1L

            -1L
        }
    }

    override fun getItemViewType(position: Int): Int {

        // Resolves the type from the position cache first. Otherwise it loads the message and
        // compares its account id with the signed-in user's. On exception it falls back to the
        // cached type, or infers an incoming variant from the cached message.
        return try {

            // The return inside let leaves getItemViewType itself with the cached type.
            persistentCache.viewTypeCache[position]?.let { return it }

            // Use dataSize for view type checks (more reliable than wrapper access)
            val actualDataSize = persistentCache.dataSize.takeIf { it > 0 } ?: wrap?.size ?: 0

            // Out-of-range positions report INCOMING and are not cached, so they are worked out
            // again later.
            if (position < 0 || position >= actualDataSize) {

                return MessageEntity.INCOMING // Default type instead of throwing
            }

            // A missing message reports INCOMING without caching, so the real type is computed
            // once the item loads.
            val message = getItem(position) ?: return MessageEntity.INCOMING // Default type instead of throwing

            val viewType = when {

                // Only messages with an account id can be outgoing. Example: the user's accountID
                // "1052" parses to 1052, and a message with accountId 1052 that is not a file
                // share gives OUTGOING. An empty or non-numeric user id becomes 0L.
                message.accountId != null -> {

                    val user = try {

                        // getUser is called on every cache miss for messages with an account id. A
                        // failure is logged and treated as no user.
                        UserRepositorySingletonImpl.INSTANCE.getUser(true)

                    } catch (e: Exception) {

                        Console.log("$TAG Failed to get user: ${e.message}")
                        null
                    }

                    val id = user?.accountID ?: ""
                    val accountID = if (!TextUtils.isEmpty(id)) {

                        try {

                            id.toLong()

                        } catch (e: NumberFormatException) {

                            Console.log("$TAG Invalid account ID format: $id")
                            0L
                        }

                    } else 0L

                    // The message's account id is compared with the parsed user id. Any mismatch,
                    // including the 0L fallback, gives one of the incoming variants.
                    when (message.accountId) {

                        accountID -> {

                            if (!message.isFileShare()) {

                                MessageEntity.OUTGOING

                            } else {

                                MessageEntity.OUTGOING_SHARE
                            }
                        }

                        else -> {

                            if (!message.isFileShare()) {

                                MessageEntity.INCOMING

                            } else {

                                MessageEntity.INCOMING_SHARE
                            }
                        }
                    }
                }

                // Messages without an account id are shown as incoming, split only by whether they
                // are a file share.
                !message.isFileShare() -> MessageEntity.INCOMING

                else -> MessageEntity.INCOMING_SHARE
            }

            // Cached by position, so these entries must be dropped whenever positions shift.
            // performSmartUpdate clears all of them when items are added.
            persistentCache.viewTypeCache[position] = viewType

            viewType

        } catch (th: Exception) {

            // Without a cached type, a cached message can still give INCOMING or INCOMING_SHARE.
            // Outgoing cannot be inferred here because the user lookup is not repeated.
            persistentCache.viewTypeCache[position] ?: persistentCache.messageCache[position].let { message ->

                when {

                    message != null -> {

                        if (!message.isFileShare()) {

                            MessageEntity.INCOMING

                        } else MessageEntity.INCOMING_SHARE

                    }

                    else -> MessageEntity.INCOMING // Default type as last resort
                }
            }
        }
    }

    /**
     * Each factory inflates its row layout without attaching it to the parent (attachToRoot
     * false), as RecyclerView requires, and hands the shared retry callback and dialog handler to
     * the holder.
     */
    private fun createIncomingShareViewHolder(parent: ViewGroup) = LayoutInflater.from(parent.context)

        .inflate(R.layout.list_item_incoming_share, parent, false)

        .let { IncomingShareViewHolder(it, retryCallback, dialogHandler) }

    /**
     * This layout also serves as the fallback for unknown view types in onCreateViewHolder.
     */
    private fun createIncomingViewHolder(parent: ViewGroup) = LayoutInflater.from(parent.context)

        .inflate(R.layout.list_item_incoming, parent, false)

        .let { IncomingMessageViewHolder(it, retryCallback, dialogHandler) }

    private fun createOutgoingShareViewHolder(parent: ViewGroup) = LayoutInflater.from(parent.context)

        .inflate(R.layout.list_item_outgoing_share, parent, false)

        .let { OutgoingShareViewHolder(it, retryCallback, dialogHandler) }

    private fun createOutgoingViewHolder(parent: ViewGroup) = LayoutInflater.from(parent.context)

        .inflate(R.layout.list_item_outgoing, parent, false)

        .let { OutgoingMessageViewHolder(it, retryCallback, dialogHandler) }

    // Use persistent cache instead of local cache
    private var cacheValid: Boolean

        get() = persistentCache.isValid

        set(value) {

            // Backed by the shared ChatCache, so every adapter and caller using the same chat's
            // cache sees the same flag.
            persistentCache.isValid = value

            // Every write refreshes lastAccessTime, the value cleanupOldCaches compares against
            // its 30-minute cutoff.
            persistentCache.lastAccessTime = System.currentTimeMillis()
        }

    /**
     * Reads and writes persistentCache.dataSize. Code that assigns persistentCache.dataSize
     * directly changes the same value.
     */
    private var cachedDataSize: Int

        get() = persistentCache.dataSize

        set(value) {

            // Unlike the cacheValid setter, this setter does not touch lastAccessTime.
            persistentCache.dataSize = value
        }

    /**
     * Alias for the chat cache's dataVersion. refreshCache fills it from the shared
     * globalDataVersion counter, which starts at the process clock time.
     */
    private var cachedDataVersion: Long

        get() = persistentCache.dataVersion

        set(value) {

            persistentCache.dataVersion = value
        }

    /**
     * Used by the long-press handler to reach the chats collection for a message's chat id.
     */
    private fun getData() = SekurDataManager.obtain().obtain()

    /**
     * A new DataAccess is built on every call. Its manager source resolves MessagesManager for the
     * current chatId, and its linked managers list is empty.
     */
    private fun getDataAccess() = object : DataAccess<MessageEntity, MessagesManager>(

        object : Obtain<MessagesManager> {

            override fun obtain(): MessagesManager {

                return MessagesManager.obtain(chatId.obtain())
            }
        },
        getLinkedManagers()

    ) {

        // Returns the chat's messages, or an empty list when the manager or the query fails. This
        // lets the wrapper see zero items instead of an exception, and the size-preserving logic
        // elsewhere then keeps the previous count.
        override fun obtain(): Collection<MessageEntity> {

            return try {

                // Use local manager reference to avoid race conditions
                val tempManager = this@MessageListAdapter.manager

                if (tempManager != null) {

                    // Manager already set, use it directly
                    tempManager.obtain()?.getByChatId(chatId.obtain()) ?: emptyList()

                } else {

                    // Try to get manager safely without blocking
                    try {

                        // getManager stores the result in the adapter's manager field, so later
                        // obtains take the direct branch above.
                        val mgr = getManager(getManagerAccess())

                        mgr?.obtain()?.getByChatId(chatId.obtain()) ?: emptyList()

                    } catch (e: Exception) {

                        // Manager access failed, return empty to prevent hanging
                        Console.log("$TAG Data access timeout, returning empty list: ${e.message}")

                        // The inner catch handles manager access failures. The outer catch below
                        // handles any other throwable and records it.
                        emptyList()
                    }
                }

            } catch (th: Throwable) {

                recordException(th)

                Console.log("$TAG Data access failed: ${th.message}")

                emptyList()
            }
        }
    }

    /**
     * Force immediate UI refresh - useful for guaranteeing new messages are visible
     * Refreshes the cache, notifies the full data set and scrolls to the last message
     */
    fun forceImmediateRefresh() {

        // Refreshes the cache, then notifies and scrolls on the UI through onUI. Example: with
        // currentSize 25, the full notify is followed by a post that scrolls to position 24. A
        // size of zero only logs a warning.
        try {

            Console.log("$TAG FORCE IMMEDIATE REFRESH - NEW MESSAGE ARRIVAL - START")

            // Don't trigger any database refresh here - rely on previous refresh messages
            Console.log("$TAG Relying on previous refreshMessages call for database update")

            // Update adapter cache from the current data
            refreshCache()

            // Captured once and used for the scroll target, so the posted scroll uses the size
            // seen right after this refresh.
            val currentSize = persistentCache.dataSize

            Console.log("$TAG Updated cached data size after DB refresh: $currentSize")

            if (currentSize > 0) {

                // Force complete dataset refresh to ensure new messages are visible
                onUI(context) {

                    try {

                        Console.log("$TAG FORCING complete dataset notification")

                        // Force complete refresh - this bypasses all incremental update logic
                        safeNotifyDataSetChanged()

                        Console.log("$TAG Completed safeNotifyDataSetChanged")

                        // FORCE SCROLL TO LAST MESSAGE
                        parent.post {

                            val lastPosition = currentSize - 1

                            try {

                                Console.log("$TAG FORCE scrolling to last position: $lastPosition")
                                // The instant jump brings the last row near the viewport, and the
                                // smooth scroll to the same position then settles it.
                                parent.scrollToPosition(lastPosition)
                                parent.smoothScrollToPosition(lastPosition)

                                Console.log("$TAG Completed force scroll")

                            } catch (e: Exception) {

                                Console.log("$TAG Error in force scroll: ${e.message}")
                            }
                        }

                    } catch (e: Exception) {

                        Console.log("$TAG Error in force UI refresh: ${e.message}")
                    }
                }

            } else {

                Console.log("$TAG WARNING: Size is still 0 after force refresh - data might not be available yet")
            }

            Console.log("$TAG FORCE IMMEDIATE REFRESH - NEW MESSAGE ARRIVAL - END")

        } catch (th: Exception) {

            Console.log("$TAG CRITICAL ERROR in forceImmediateRefresh: ${th.message}")
        }
    }

    /**
     * getItem checks the position against the cached dataSize, then returns a cached message if
     * present. On a miss it trims the cache and reads from the wrapper, caching non-null results.
     */
    fun getItem(position: Int): MessageEntity? {

        return try {

            // Always use cached data size instead of wrapper size to prevent crashes
            if (position < 0 || position >= persistentCache.dataSize) {

                // Logged on every out-of-range request, including the ones onBindViewHolder's own
                // checks would already catch.
                Console.log("$TAG getItem position $position out of bounds (size: ${persistentCache.dataSize})")

                return null
            }

            // Quick cache check first
            persistentCache.messageCache[position]?.let { cachedItem ->

                return cachedItem
            }

            // Clean up old cache entries if too many
            if (persistentCache.messageCache.size > 200) {

                // Trimming runs only on a cache miss once more than 200 entries exist. It keeps
                // positions within 100 of the one requested. Example: requesting 500 keeps keys
                // 400 to 600.
                val keysToRemove = persistentCache.messageCache.keys.filter {

                    it < position - 100 || it > position + 100
                }

                keysToRemove.forEach { persistentCache.messageCache.remove(it) }
            }

            // Use cached wrapper reference to avoid repeated initialization
            val currentWrap = wrap ?: data()

            // Check wrapper size and handle data loading state
            val wrapperSize = if (currentWrap != null) {

                // If reading the wrapper size throws, the cached sizes are used instead, so the
                // read below can still be tried.
                try {

                    currentWrap.size

                } catch (e: Exception) {

                    // Fallback to cached data size if wrapper access fails
                    persistentCache.dataSize.takeIf { it > 0 } ?: persistentCache.lastValidDataSize
                }

            } else {

                0
            }

            // Handle data loading gracefully
            if (position >= wrapperSize) {

                // Happens when dataSize was restored from lastValidDataSize while the wrapper
                // holds fewer items. The caller hides the row.
                Console.log("$TAG getItem position $position exceeds wrapper size $wrapperSize")

                return null
            }

            if (currentWrap != null && position in 0..<wrapperSize) {

                try {

                    val item = currentWrap.get(position)

                    // Cache the item for future use
                    if (item != null) {

                        // Null items are not cached, so a later call tries the wrapper again.
                        persistentCache.messageCache[position] = item
                    }

                    return item

                } catch (th: Exception) {

                    Console.log("$TAG Failed to get item at position $position: ${th.message}")

                    recordException(th)

                    return null
                }
            }

            null

        } catch (th: Exception) {

            // On an unexpected failure, the cached entry is returned if one exists, and null
            // otherwise.
            Console.log("$TAG Error in getItem for position $position: ${th.message}")

            recordException(th)

            // Return cached item if available, otherwise null
            persistentCache.messageCache[position]
        }
    }

    fun reset() {

        // The next data() call builds a new ListWrapper with new callbacks. The shared caches and
        // sizes are left untouched.
        this.wrap = null
    }

    fun doOnChange(action: String) {

        // Drops calls that arrive while another change is being applied, including ones triggered
        // from inside this method.
        if (applyingChange.get()) {

            return
        }

        // Set before the typing check, so that early return must clear it again.
        applyingChange.set(true)

        // Typing indicators don't change the message list
        if (action.startsWith("typing", true) || action.startsWith("composing", true)) {

            applyingChange.set(false)

            return
        }

        // Detect background/foreground recovery scenarios
        val isBackgroundRecovery = action.startsWith("onResume", true) ||
                action.startsWith("refresh(from='onResume'", true) ||
                action.startsWith("refreshMessages(from='onResume')", true)

        // Detect message screen visibility state
        val isMessageScreenCurrentlyVisible = try {

            (context as? MessageListActivity)?.isMessageScreenCurrentlyVisible() == true

        } catch (e: Exception) {

            // Outside MessageListActivity, or if the check throws, the screen counts as not
            // visible and the silent-update branch is skipped.
            false
        }

        // Detect new message scenarios for special handling
        val isNewMessageScenario = action.startsWith("New message :: Broadcast arrived", true) ||
                action.startsWith("onMessageArrived", true) ||
                action.startsWith("dataPushed", true) ||
                action.startsWith("refreshAdapter(New message :: Broadcast arrived", true) ||
                action.startsWith("refresh(from='New message :: Broadcast arrived", true) ||
                action.startsWith("onMessageArrived::ForceRefresh::", true)

        // Background recovery goes straight to the main path. When the screen is visible and the
        // action is not a new-message one, refresh actions that are not on the critical list
        // update silently and return. Every other case also continues to the main path.
        if (isBackgroundRecovery) {

            Console.log("$TAG BACKGROUND RECOVERY: Forcing full UI refresh for action: $action")
            Console.log("$TAG This ensures messages are properly restored after app was backgrounded/sleeping")

            Console.log("$TAG BACKGROUND RECOVERY: Ensuring proper coordination with any ongoing refresh operations")

            // Background recovery is not blocked by the message visibility checks

        } else if (isMessageScreenCurrentlyVisible && !isNewMessageScenario) {

            // Operations that may update the list while the screen is visible
            val isCriticalMessageOperation = action.startsWith("New message :: Broadcast arrived", true) ||
                    action.startsWith("onMessageArrived", true) ||
                    action.startsWith("onMessageCreated", true) ||
                    action.startsWith("onMessageSent", true) ||
                    action.startsWith("onMessageDelivered", true) ||
                    action.startsWith("onUploadSent", true) ||
                    action.startsWith("onUploadStarted", true) ||
                    action.startsWith("onMessageDeleted", true) ||
                    action.startsWith("onMessageRead", true) ||
                    action.startsWith("onMessages", true) ||
                    action.startsWith("refreshAdapter(onMessages)", true) ||
                    (action.startsWith("dataPushed", true) && !action.startsWith("onResume", true))

            // Example: "refreshMessages(from='list')" is not critical and starts with "refresh",
            // so it updates silently. "onMessageRead" is critical and continues.
            // "refresh(from='onCreate'..." always goes silent while the screen is visible.
            if (action.startsWith("refresh(from='onCreate'", true) ||
                (!isCriticalMessageOperation && action.startsWith("refresh", true))
            ) {

                // Never trigger a UI refresh while the message screen is visible - update silently
                Console.log("$TAG Performing silent data update while message screen is visible: $action")

                // Just update the cache silently - DO NOT call any UI refresh methods
                try {

                    // The cache and sizes change without any notify call, so RecyclerView only
                    // picks up the new count on a later notification.
                    refreshCache()

                    val dataManager = data()
                    val actualDataSize = dataManager?.size ?: 0

                    if (actualDataSize > 0) {

                        // Both fields get the wrapper size, which is read again here after
                        // refreshCache.
                        persistentCache.lastValidDataSize = actualDataSize
                        persistentCache.dataSize = actualDataSize
                    }

                } catch (th: Exception) {

                    Console.log("$TAG Error during silent update: ${th.message}")
                }

                // The silent path returns without calling onChange.onChange, which only the main
                // path below reaches.
                applyingChange.set(false)

                return
            }

            if (isCriticalMessageOperation) {

                // Allow critical message operations to proceed even when screen is visible
                Console.log("$TAG Allowing legitimate message update while screen visible: $action")
            }
        }

        // The main path records the scroll state and old size, and reads the wrapper size. It
        // preserves sizes when that read comes back empty, then routes message operations to
        // granular handling and everything else to the smart update.
        try {

            // Capture state before operation for targeted updates
            val wasAtBottom = isAtBottom()
            // previousDataSize is taken before any refresh, so the comparisons below measure the
            // change this action brought.
            val previousDataSize = persistentCache.dataSize

            // Check if we're in a message sending operation to preserve cached size
            val dataManager = data()
            // Read straight from the wrapper. It may be 0 while the wrapper is still loading.
            var actualNewSize = dataManager?.size ?: 0
            val isSendingMessage = action.startsWith("onMessageSent", true) ||
                    action.startsWith("onMessageDelivered", true) ||
                    action.startsWith("onUploadSent", true) ||
                    action.startsWith("onUploadStarted", true) ||
                    action.startsWith("onMessageCreated", true) ||
                    action.startsWith("startMessageSending", true) ||
                    action.startsWith("startMessageUpload", true) ||
                    action.startsWith("refreshAdapter(onMessages)", true) ||
                    action.startsWith("onMessages", true) ||
                    isBackgroundRecovery

            // Special handling for background-to-foreground transitions
            if (isBackgroundRecovery && actualNewSize == 0 && persistentCache.lastValidDataSize > 0) {

                Console.log("$TAG BACKGROUND RECOVERY: Empty data detected, attempting database refresh")
                Console.log("$TAG Previous valid size: ${persistentCache.lastValidDataSize}")
                Console.log("$TAG Attempting to trigger fresh data refresh for background recovery")

                // An empty wrapper after resuming keeps the last known count and redraws the old
                // rows. The return skips onChange.onChange.
                cachedDataSize = persistentCache.lastValidDataSize

                applyingChange.set(false)

                // Still notify UI update but with cached data
                onUI(context) {

                    safeNotifyDataSetChanged()
                }

                return

            } else if (actualNewSize == 0 && persistentCache.lastValidDataSize > 0 && !isSendingMessage) { // Don't block during message sending

                // Non-sending actions that would empty a list holding data are stopped here. The
                // size is kept and a full redraw is posted.
                Console.log("$TAG CRITICAL: Blocking data loss in doOnChange for action: $action")
                Console.log("$TAG Preserving ${persistentCache.lastValidDataSize} messages")
                Console.log("$TAG isSendingMessage = $isSendingMessage, actualNewSize = $actualNewSize, persistentCache.lastValidDataSize = ${persistentCache.lastValidDataSize}")

                // Keep operations from breaking - keep existing cache completely
                cachedDataSize = persistentCache.lastValidDataSize

                applyingChange.set(false)

                // Still trigger a UI update but without data reset
                onUI(context) {

                    safeNotifyDataSetChanged()
                }

                return
            }

            // Additional safety check for message sending operations
            if (isSendingMessage && actualNewSize == 0 && persistentCache.lastValidDataSize > 0) {

                // Sending actions that see an empty wrapper carry on with the last valid size.
                // This way performSmartUpdate sees no shrink, for example for
                // "startMessageSending".
                Console.log("$TAG Message sending operation detected, preserving last valid data size: ${persistentCache.lastValidDataSize}")

                cachedDataSize = persistentCache.lastValidDataSize
                actualNewSize = persistentCache.lastValidDataSize
            }

            // Message operations use granular updates instead of the smart update
            val isMessageOperation = action.startsWith("onMessageDelivered", true) ||
                    action.startsWith("onUploadSent", true) ||
                    action.startsWith("onUploadStarted", true) ||
                    action.startsWith("New message :: Broadcast arrived", true) ||
                    action.startsWith("onMessageArrived", true) ||
                    action.startsWith("onMessageCreated", true) ||
                    action.startsWith("onMessageSent", true) ||
                    action.startsWith("onMessages", true) ||
                    action.startsWith("refreshAdapter(onMessages)", true) ||
                    isBackgroundRecovery ||
                    action.startsWith("onMessageArrived::ForceRefresh::", true)

            // Message operations use the cache size, not actualNewSize. updateMessageCache drops
            // stale entries, and refreshCache then records the new size, which is compared with
            // previousDataSize.
            if (isMessageOperation) {

                // Update cache to reflect current state without doing full refresh
                updateMessageCache(action)

                refreshCache()

                val newCachedSize = cachedDataSize

                // Example: size 40 before and after "onMessageSent" sends "status_update" to
                // position 39 only. The view scrolls only if the last fully visible position is 38
                // or more. Any other case goes to performGranularUpdate.
                if (newCachedSize == previousDataSize && (action.contains("onMessageDelivered") || action.contains("onMessageSent"))) {

                    val lastIndex = newCachedSize - 1

                    if (lastIndex >= 0) {

                        val lastVisible = (parent.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: RecyclerView.NO_POSITION

                        // Uses the last completely visible position, so a partly cut-off last row
                        // still counts as being near the bottom.
                        val shouldAutoScroll = lastVisible >= (newCachedSize - 2) // Very close to bottom

                        // Update specific item without full refresh to avoid blips
                        notifyItemChanged(lastIndex, "status_update")

                        // Only auto-scroll when already near bottom to avoid UI blips
                        if (shouldAutoScroll) {

                            parent.post {

                                parent.scrollToPosition(lastIndex)
                            }
                        }
                    }

                } else {
                    // Count changed - use granular update instead of full refresh
                    performGranularUpdate(previousDataSize, newCachedSize, action)
                }

                // For sent/delivered messages, scroll after status updates
                if (action.contains("onMessageSent") || action.contains("onMessageDelivered")) {

                    // Only a MessageListActivity context gets this. It posts a delayed scroll 100
                    // ms later to the activity's performSafeScrollToBottom, tagged with the action
                    // name.
                    val activity = context as? MessageListActivity

                    activity?.runOnUiThread {

                        // Small delay to ensure UI update is processed first
                        parent.postDelayed({

                            val scrollAction = "adapter-${action}"
                            activity.performSafeScrollToBottom(scrollAction)

                        }, 100) // 100ms delay after UI update
                    }
                }

            } else {

                // Smart update for other operations
                performSmartUpdate(previousDataSize, actualNewSize, action, wasAtBottom)
            }

            // Handled changes are reported to the owner with success true before the guard is
            // released.
            onChange.onChange(action, true)

            applyingChange.set(false)

        } catch (th: Throwable) {

            // A failure refreshes and rebinds every cached position. If that also throws, all
            // position caches are dropped and a full redraw is issued.
            Console.log("$TAG Error in doOnChange: ${th.message}")

            // Robust fallback
            try {

                refreshCache()
                // The range uses cachedDataSize after the refresh.
                notifyItemRangeChanged(0, cachedDataSize)

            } catch (fallbackTh: Throwable) {

                Console.log("$TAG Error in fallback: ${fallbackTh.message}")

                invalidateCache()

                safeNotifyDataSetChanged()
            }

            applyingChange.set(false)
        }
    }

    public fun data(): ListWrapper<MessageEntity, Long, MessagesManager>? {

        // Returns null for chat ids of zero or below, and when building the wrapper throws.
        // Callers treat null as size 0.
        return try {

            if (chatId.obtain() <= 0L) { // Return null for invalid chat IDs instead of throwing

                null

            } else {

                // Double-checked creation. The field is read without the lock first, then again
                // inside dataLock before building, and also() assigns it while the lock is still
                // held.
                wrap ?: synchronized(dataLock) {

                    wrap ?: ListWrapper(

                        "MessageList",
                        null,
                        getDataAccess(),
                        MessageIdObtainer(),
                        true,
                        object : OnChangeCompleted {

                            // Only successful changes reach doOnChange, and they do so through
                            // onUI. Failed changes are ignored here.
                            override fun onChange(action: String, success: Boolean) {

                                if (success) {

                                    onUI(context) { doOnChange(action) }
                                }
                            }
                        },
                        object : OnObtain<DataPushResult> {

                            override fun onCompleted(result: DataPushResult?) {

                                // The push callback keeps a loaded list from being emptied by an
                                // empty push. A nonempty or accepted push is only logged.
                                if (result?.success == true) {

                                    // The wrapper already exists here, so data() returns it
                                    // without building a new one.
                                    val wrapperSize = data()?.size ?: 0

                                    // Allow legitimate notification-based refreshes
                                    val isNotificationOpening = result.pushFrom?.startsWith("notification", true) == true

                                    val isIntentRefresh = result.pushFrom?.startsWith("intent", true) == true

                                    val isOnCreateRefresh = result.pushFrom?.startsWith("onCreate", true) == true

                                    // Preserve data if we don't already have data loaded
                                    val shouldPreserveData = persistentCache.lastValidDataSize == 0 || // No existing data
                                            isNotificationOpening ||
                                            isIntentRefresh ||
                                            isOnCreateRefresh

                                    // An empty push with earlier data keeps the old count. If
                                    // dataSize has already dropped to zero, it is restored on the
                                    // UI and followed by a full redraw.
                                    if (wrapperSize == 0 && persistentCache.lastValidDataSize > 0) {

                                        Console.log("Message list activity :: BLOCKING empty data push :: Push from = '${result.pushFrom}', preserving ${persistentCache.lastValidDataSize} messages")

                                        onUI(context) {

                                            // Only reset if still at 0 (prevents race condition)
                                            if (persistentCache.dataSize == 0 && persistentCache.lastValidDataSize > 0) {

                                                persistentCache.dataSize = persistentCache.lastValidDataSize

                                                safeNotifyDataSetChanged()
                                            }
                                        }

                                        return

                                    } else if (wrapperSize == 0 && shouldPreserveData) {

                                        // Reached only for an empty push with lastValidDataSize
                                        // zero, for which shouldPreserveData is already true.
                                        Console.log("Message list activity :: NOTIFICATION OPENING detected with empty data")
                                        Console.log("Message list activity :: Push from = '${result.pushFrom}', checking cached data")

                                        // During notification opening, keep cached data if available
                                        if (persistentCache.dataSize > 0) {

                                            Console.log("Message list activity :: Preserving ${persistentCache.dataSize} cached messages from notification opening")

                                            // Promotes the current dataSize to lastValidDataSize,
                                            // so later empty results are held to this count.
                                            persistentCache.lastValidDataSize = persistentCache.dataSize

                                            return

                                        } else {

                                            // No cached data - check if screen is already visible
                                            val isScreenVisible = (context as? MessageListActivity)?.isMessageScreenCurrentlyVisible() == true

                                            // When the screen is visible and nothing is cached,
                                            // the code waits. The delayed 1.5 s check only logs
                                            // the size it finds then.
                                            if (isScreenVisible && persistentCache.dataSize == 0) {

                                                Console.log("Message list activity :: Screen visible but no cached data, deferring empty data processing")

                                                // Wait for actual data instead of immediately accepting empty data
                                                onUI(context) {

                                                    Handler(Looper.getMainLooper()).postDelayed({

                                                        Console.log("Message list activity :: Deferred check - current cached size: ${persistentCache.dataSize}")

                                                        if (persistentCache.dataSize == 0) {

                                                            Console.log("Message list activity :: Still no cached data after delay, allowing empty data")
                                                        }
                                                    }, 1500) // Wait 1.5 seconds for actual data
                                                }

                                                return
                                            }
                                        }
                                    }

                                    // Logged for every successful push that was not stopped above,
                                    // together with the source and size.
                                    Console.log("Message list activity :: Data pushed successfully :: Push from = '${result.pushFrom}', size = $wrapperSize")

                                } else {

                                    Console.error("Message list activity :: Data push failed :: Push from = '${result?.pushFrom}'")
                                }
                            }

                            // Push errors are only logged. Sizes and caches are not changed.
                            override fun onFailure(error: Throwable) {

                                Console.error("Message list activity :: ERROR :: '${error.message ?: error::class.simpleName}'")
                            }
                        },
                        sortFilters

                    ).also { this.wrap = it }
                }
            }

        } catch (th: Exception) {

            null
        }
    }

    /**
     * Memoized. Once manager is set, managerAccess is not called again. If obtain throws, the
     * failure is recorded, null is returned and the field stays unset, so the next call tries
     * again.
     */
    fun getManager(managerAccess: Obtain<MessagesManager>): MessagesManager? {

        if (manager != null) {

            return manager
        }

        return try {

            val result = managerAccess.obtain()

            manager = result

            Console.log("$TAG Manager obtained successfully")

            result

        } catch (th: Throwable) {

            Console.log("$TAG Failed to obtain manager: ${th.message}")

            recordException(th)

            null
        }
    }

    /**
     * Each obtain returns a new, empty list, so the DataAccess links no other managers.
     */
    private fun getLinkedManagers(): Obtain<List<Obtain<DataManagement<*>>>> {

        return object : Obtain<List<Obtain<DataManagement<*>>>> {

            override fun obtain(): List<Obtain<DataManagement<*>>> {

                return mutableListOf()
            }
        }
    }

    /**
     * Safe notification method that handles RecyclerView computation lock
     */
    private fun safeNotifyDataSetChanged() {

        // RecyclerView throws IllegalStateException when notified during layout computation or
        // scrolling. While isComputingLayout is true, the notify is posted to run after the
        // current pass. If anything throws, a main-looper Handler posts another attempt.
        try {

            // Check if RecyclerView is in computation phase
            if (parent.isComputingLayout) {

                // Post the notification to run after layout is complete
                parent.post {

                    try {

                        notifyDataSetChanged()

                        Console.log("$TAG safeNotifyDataSetChanged: Posted notification successfully")

                    } catch (e: Exception) {

                        Console.log("$TAG safeNotifyDataSetChanged: Posted notification failed: ${e.message}")
                    }
                }

                Console.log("$TAG safeNotifyDataSetChanged: Deferred notification due to RecyclerView computing layout")

            } else {

                // Safe to notify immediately
                notifyDataSetChanged()

                Console.log("$TAG safeNotifyDataSetChanged: Immediate notification successful")
            }

        } catch (e: Exception) {

            Console.log("$TAG safeNotifyDataSetChanged: Failed with exception: ${e.message}")

            // Fallback: try to notify on main thread
            try {

                // The fallback uses the main looper directly, so it runs even when the adapter
                // method was called off the UI thread.
                Handler(Looper.getMainLooper()).post {

                    try {

                        notifyDataSetChanged()

                        Console.log("$TAG safeNotifyDataSetChanged: Handler fallback successful")

                    } catch (fallbackException: Exception) {

                        Console.log("$TAG safeNotifyDataSetChanged: Handler fallback failed: ${fallbackException.message}")
                    }
                }

            } catch (finalException: Exception) {

                Console.log("$TAG safeNotifyDataSetChanged: All fallback methods failed: ${finalException.message}")
            }
        }
    }

    /**
     * Warms the caches for the newest rows. Example: dataSize 55 gives preloadCount 20 and
     * startIndex 35. The loop then reads item, view type and id for positions 35 up to the size
     * read when the block runs.
     */
    private fun preloadDataCache() {

        try {

            Console.log("$TAG Preloading data cache for smooth first scroll")

            refreshCache()

            val dataSize = persistentCache.dataSize

            val preloadCount = minOf(20, dataSize) // Preload last 20 items

            val startIndex = maxOf(0, dataSize - preloadCount)

            // Preload in background to avoid blocking the UI
            exec {

                try {

                    // Read again inside the block, so rows added since the refresh are preloaded
                    // too. The log still reports the earlier preloadCount.
                    val currentSize = persistentCache.dataSize

                    for (i in startIndex until currentSize) {

                        getItem(i)

                        // Trigger view type calculation
                        getItemViewType(i)

                        // Trigger item ID calculation
                        getItemId(i)
                    }

                    Console.log("$TAG Successfully preloaded $preloadCount items from position $startIndex")

                } catch (th: Exception) {

                    Console.log("$TAG Preload failed: ${th.message}")
                }
            }

        } catch (th: Exception) {

            Console.log("$TAG Preload initialization failed: ${th.message}")
        }
    }

    /**
     * updateMessageCache keeps everything when the wrapper is empty but earlier data exists. A
     * size change clears every position cache. With an unchanged size, only the last two
     * positions' entries are dropped. Example: size 40 on both sides removes keys 39 and 38.
     */
    private fun updateMessageCache(action: String) {

        try {

            val currentWrap = data()

            val newSize = currentWrap?.size ?: 0

            // PRESERVE CACHE: If wrapper is empty but cache has data, don't clear cache
            if (newSize == 0 && persistentCache.lastValidDataSize > 0) {

                Console.log("$TAG BLOCKING cache clear for empty data in action: $action, keeping ${persistentCache.lastValidDataSize} messages")

                // Restores dataSize when it had dropped to zero, so the bounds checks keep
                // passing.
                if (cachedDataSize == 0) {

                    // Force restore from persistent cache if lost
                    cachedDataSize = persistentCache.lastValidDataSize
                }

                return
            }

            if (newSize != cachedDataSize) {

                // If sizes don't match, invalidate cache
                invalidateCache()

            } else {

                // Only remove entries for potentially affected positions
                val lastPosition = newSize - 1
                if (lastPosition >= 0) {

                    persistentCache.messageCache.remove(lastPosition)
                    persistentCache.viewTypeCache.remove(lastPosition)
                    persistentCache.itemIdCache.remove(lastPosition)
                }

                // Also clear second-to-last for message ordering changes
                if (lastPosition > 0) {

                    persistentCache.messageCache.remove(lastPosition - 1)
                    persistentCache.viewTypeCache.remove(lastPosition - 1)
                    persistentCache.itemIdCache.remove(lastPosition - 1)
                }
            }

        } catch (th: Exception) {

            // Fallback: only invalidate cache, don't throw
            invalidateCache()
        }
    }

    /**
     * A layout manager that is not a LinearLayoutManager counts as being at the bottom. Example:
     * with 50 items, a last visible position of 47, 48 or 49 returns true. itemCount runs
     * getItemCount and may trigger a refresh.
     */
    private fun isAtBottom(): Boolean {

        return try {

            val layoutManager = parent.layoutManager as? LinearLayoutManager ?: return true

            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

            val totalItemCount = itemCount

            // Consider "at bottom" if within last 2 items
            lastVisiblePosition >= (totalItemCount - 3)

        } catch (th: Exception) {

            true // Default to auto-scroll on error
        }
    }

    /**
     * Negative sizes trigger a full redraw. Growth is reported as an insert at the end, shrinkage
     * as a removal from the end, and an unchanged size as rebinding the last ten rows. Every
     * branch refreshes the cache first.
     */
    private fun performGranularUpdate(oldSize: Int, newSize: Int, action: String) {

        Console.log("$TAG Performing granular update: oldSize=$oldSize, newSize=$newSize, action='$action'")

        try {

            // Ensure sizes are valid
            if (oldSize < 0 || newSize < 0) {

                Console.log("$TAG Invalid sizes for granular update: oldSize=$oldSize, newSize=$newSize")

                onUI(context) {

                    safeNotifyDataSetChanged()
                }

                return
            }

            val layoutManager = parent.layoutManager as? LinearLayoutManager
            val firstVisible = layoutManager?.findFirstVisibleItemPosition() ?: 0
            val lastVisible = layoutManager?.findLastCompletelyVisibleItemPosition() ?: 0

            when {

                // Example: from 40 to 43 inserts positions 40 to 42. For sent or delivered
                // actions, position 39 then gets "status_update". Otherwise positions 38 and 39
                // get "partial_update", which onBindViewHolder's payload switch does not know, so
                // they get a full bind.
                newSize > oldSize -> {

                    // Always refresh cache when data size increases
                    refreshCache()

                    // NEW MESSAGES ADDED - Insert them
                    val insertedCount = newSize - oldSize

                    Console.log("$TAG Inserting $insertedCount new items at position $oldSize")

                    if (insertedCount == 1) {

                        notifyItemInserted(oldSize)

                    } else {

                        notifyItemRangeInserted(oldSize, insertedCount)
                    }

                    // Update adjacent items that might be affected
                    if (action.contains("onMessageDelivered") || action.contains("onMessageSent")) {

                        // Update status of last sent message
                        if (oldSize > 0) {

                            notifyItemChanged(oldSize - 1, "status_update")
                        }
                    } else if (oldSize > 0) {

                        // General update for adjacent items
                        val adjacentCount = minOf(2, oldSize)

                        notifyItemRangeChanged((oldSize - adjacentCount).coerceAtLeast(0), adjacentCount, "partial_update")
                    }

                    // Auto-scroll is handled by MessageListActivity scroll coordination
                    if (action.startsWith("New message :: Broadcast arrived", true) ||
                            action.startsWith("onMessageArrived", true) ||
                            action.startsWith("onMessageSent", true) ||
                            action.startsWith("onMessageDelivered", true)) {

                        // Just log for debugging - let activity handle the scrolling
                        Console.log("$TAG Message update detected, activity will handle scrolling")
                    }
                }

                // Example: from 40 to 37 removes positions 37 to 39 and rebinds 32 to 36.
                newSize < oldSize -> {

                    // MESSAGES REMOVED - Remove them safely
                    Console.log("$TAG Items removed: newSize=$newSize, oldSize=$oldSize")

                    refreshCache()

                    // Remove items safely
                    val removedCount = oldSize - newSize
                    notifyItemRangeRemoved(newSize, removedCount)

                    // Update remaining items
                    if (newSize > 0) {

                        val updateCount = minOf(5, newSize)
                        val updateStart = (newSize - updateCount).coerceAtLeast(0)

                        notifyItemRangeChanged(updateStart, updateCount)
                    }
                }

                else -> {

                    // SIZE UNCHANGED - Update content only
                    refreshCache()

                    // Update the last items
                    val updateRange = minOf(10, newSize)

                    // Example: with newSize 6, updateRange is 6 and start is 0, so every row is
                    // rebound.
                    val updateStart = (newSize - updateRange).coerceAtLeast(0)

                    if (updateRange > 0) {

                        notifyItemRangeChanged(updateStart, updateRange)
                    }
                }
            }

        } catch (th: Exception) {

            // Any failure refreshes and then rebinds up to the larger of the two sizes.
            Console.log("$TAG Error in performGranularUpdate: ${th.message}")

            // Fallback - safe update
            refreshCache()

            notifyItemRangeChanged(0, maxOf(oldSize, newSize))
        }
    }

    /**
     * Growth clears all position caches, rebinds 0 to oldSize-1 and inserts the rest at the end.
     * Example: from 30 to 50 rebinds 0 to 29, inserts 30 to 49, and may scroll to 49. An equal
     * size rebinds the last ten rows. Shrinkage removes from the end and rebinds what remains.
     */
    private fun performSmartUpdate(oldSize: Int, newSize: Int, action: String, shouldAutoScroll: Boolean) {

        val sizeDifference = newSize - oldSize

        try {

            when {

                sizeDifference > 0 -> {

                    // Items were added - update cache first
                    cachedDataSize = newSize
                    cacheValid = true // Kept valid: only the per-position entries are dropped

                    // An older page lands at the top and shifts every position
                    persistentCache.messageCache.clear()
                    persistentCache.viewTypeCache.clear()
                    persistentCache.itemIdCache.clear()

                    // Update adjacent items
                    if (oldSize > 0) {

                        notifyItemRangeChanged(0, oldSize)
                    }

                    // Insert new items
                    notifyItemRangeInserted(oldSize, sizeDifference)

                    // Auto-scroll for new messages
                    if (action.startsWith("New message :: Broadcast arrived", true) ||
                        action.startsWith("onMessageArrived", true) ||
                        action.startsWith("refreshAdapter(New message :: Broadcast arrived", true) ||
                        (shouldAutoScroll && (action.startsWith("new", true) ||
                                action.startsWith("insert", true) ||
                                action.startsWith("dataPushed", true)))
                    ) {

                        // Arrival actions always scroll. "new", "insert" and "dataPushed" actions
                        // scroll only when the list was at the bottom before the change.
                        parent.post {

                            parent.scrollToPosition(newSize - 1) // Use scrollToPosition instead of smooth
                        }
                    }
                }

                sizeDifference == 0 -> {

                    // Same size - just update content without full range update
                    val updateRange = minOf(10, newSize) // Limit update to last 10 items
                    // Example: with newSize 25, positions 15 to 24 lose their cached entries and
                    // are rebound.
                    val startPosition = maxOf(0, newSize - updateRange)

                    // Clear cache for the updated items
                    for (i in startPosition until newSize) {

                        persistentCache.messageCache.remove(i)
                        persistentCache.viewTypeCache.remove(i)
                        persistentCache.itemIdCache.remove(i)
                    }

                    cachedDataSize = newSize
                    cacheValid = true

                    notifyItemRangeChanged(startPosition, updateRange)
                }

                else -> {

                    // Items were removed
                    val removedCount = -sizeDifference

                    // Clear cache for removed items
                    for (i in newSize until oldSize) {

                        persistentCache.messageCache.remove(i)
                        persistentCache.viewTypeCache.remove(i)
                        persistentCache.itemIdCache.remove(i)
                    }

                    cachedDataSize = newSize
                    cacheValid = true

                    // Removal is reported at the end of the list, starting at the new size.
                    notifyItemRangeRemoved(newSize, removedCount)

                    // Update remaining items
                    if (newSize > 0) {

                        notifyItemRangeChanged(0, newSize)
                    }
                }
            }

        } catch (th: Exception) {

            // Fallback to range update to avoid full reset
            invalidateCache()

            // The fallback drops every position cache and rebinds the new range without a full
            // data set change.
            refreshCache()

            notifyItemRangeChanged(0, newSize)
        }
    }

    /**
     * refreshCache reads the wrapper size and hashes the content. It then either records a nonzero
     * size, keeps the last valid size when the result is empty after data existed, or zeroes
     * everything when no data has ever been seen. On exception it keeps the last valid size when
     * there is one.
     */
    private fun refreshCache() {

        try {

            val currentWrap = data()

            val newSize = currentWrap?.size ?: 0

            // Check if the wrapper is still initializing while a cache exists
            if (currentWrap != null && newSize == 0 && wrap != null && persistentCache.lastValidDataSize > 0) {

                // A wrapper that exists but is still empty keeps the last valid size. The hash and
                // version stay as they were.
                Console.log("$TAG Wrapper is initializing, keeping cached data size: ${persistentCache.lastValidDataSize}")

                cachedDataSize = persistentCache.lastValidDataSize

                cacheValid = true

                return
            }

            // Generate data hash for change detection
            val newHash = if (newSize > 0) {

                // Only the size and the ids of the first, last and middle items feed the hash,
                // added in that order. Example: size 3 with ids 10, 30 and 20 gives
                // ((93+10)*31+30)*31+20 = 99933.
                try {

                    val firstMessage = if (newSize > 0) currentWrap?.get(0) else null
                    val lastMessage = if (newSize > 1) currentWrap?.get(newSize - 1) else null
                    val middleMessage = if (newSize > 2) currentWrap?.get(newSize / 2) else null

                    var hash = newSize

                    if (firstMessage != null) {

                        hash = hash * 31 + (firstMessage.id ?: 0L).hashCode()
                    }

                    if (lastMessage != null) {

                        hash = hash * 31 + (lastMessage.id ?: 0L).hashCode()
                    }

                    if (middleMessage != null) {

                        hash = hash * 31 + (middleMessage.id ?: 0L).hashCode()
                    }

                    hash

                } catch (th: Exception) {
                    // Fallback to simple size-based hash
                    newSize
                }

            } else 0

            // Truly initial state: no data now and never before
            val isInitialState = newSize == 0 && persistentCache.lastValidDataSize == 0

            // PRESERVE CACHE: If wrapper is empty but we have cached data, don't clear it
            if (newSize == 0 && persistentCache.lastValidDataSize > 0) {

                // Detection for message sending operations and data refresh states
                val stackTrace = Thread.currentThread().stackTrace
                val hasActiveMessageListActivity = stackTrace.any { it.className.contains("MessageListActivity") && (it.methodName.contains("onMessage") || it.methodName.contains("refresh")) }
                val isFromMessageSendingOperation = Thread.currentThread().stackTrace.any {
                    it.className.contains("MessagingCallback") && (
                        it.methodName.contains("onMessageSent") || 
                        it.methodName.contains("onMessageDelivered") || 
                        it.methodName.contains("onUploadSent") || 
                        it.methodName.contains("onUploadStarted")
                    )
                }

                if (!hasActiveMessageListActivity && !isFromMessageSendingOperation) {

                    Console.log("$TAG CRITICAL: Rejecting empty data update - keeping last valid data (size: ${persistentCache.lastValidDataSize})")

                    // With an empty wrapper after earlier data, the size is set back to
                    // lastValidDataSize, a new global version is taken, and the cache is marked
                    // valid, so readers keep the old count.
                    cachedDataSize = persistentCache.lastValidDataSize

                    cachedDataVersion = PersistentCache.globalDataVersion.incrementAndGet()

                    cacheValid = true

                    return
                }

                // Temporary data loss during message operation - preserve cache
                Console.log("$TAG Temporary data loss detected during message operation, keeping last valid data (size: ${persistentCache.lastValidDataSize})")

                cachedDataSize = persistentCache.lastValidDataSize

                cachedDataVersion = PersistentCache.globalDataVersion.incrementAndGet()

                cacheValid = true

                return
            }

            // Check if hash changed (data content changed)
            val hashChanged = newHash != persistentCache.lastValidDataHash

            // Update persistent cache if we have valid data
            if (newSize > 0) {

                // A nonzero result becomes the new floor, and its hash becomes the baseline for
                // the next change check.
                persistentCache.lastValidDataSize = newSize
                persistentCache.lastValidDataHash = newHash

                cachedDataSize = newSize
                // The version moves only when the hash differs. Example: the same size and ids as
                // before keep the current version.
                cachedDataVersion = if (hashChanged) PersistentCache.globalDataVersion.incrementAndGet() else cachedDataVersion
                cacheValid = true

                if (hashChanged) {

                    Console.log("$TAG Data changed - size: $newSize, version: $cachedDataVersion")
                }

            } else if (isInitialState) {

                // Only clear if this was truly initial state (no previous data)
                cachedDataSize = 0

                // Initial state only. An empty result is accepted and all sizes and hashes are set
                // to zero.
                cachedDataVersion = PersistentCache.globalDataVersion.incrementAndGet()

                cacheValid = true

                persistentCache.lastValidDataSize = 0

                persistentCache.lastValidDataHash = 0
            }

        } catch (th: Exception) {

            // Don't throw - maintain last known state instead of resetting
            if (persistentCache.lastValidDataSize > 0) {

                // An exception keeps the last valid size. With no earlier data, the cache is
                // marked invalid so getItemCount refreshes again on its next call.
                Console.log("$TAG Exception during refresh, keeping last valid data: ${th.message}")

                cachedDataSize = persistentCache.lastValidDataSize

                cacheValid = true

            } else {

                cachedDataSize = 0
                cacheValid = false
            }
        }
    }

    /**
     * Clears the flag and the three position maps but keeps every size. The next getItemCount sees
     * the cache as invalid and runs refreshCache.
     */
    private fun invalidateCache() {

        cacheValid = false

        persistentCache.messageCache.clear()
        persistentCache.viewTypeCache.clear()
        persistentCache.itemIdCache.clear()
    }
}
