/*
 * Fills MessageListAdapter's per-chat cache in the background. preloadChatIfNeeded loads a chat's
 * messages from MessagesManager, keeps the newest CACHE_SIZE_PER_CHAT, and writes the message,
 * view type and item ID caches before marking the entry valid. preloadedChats records when each
 * chat was last filled, so repeat calls within two minutes are skipped, and cleanupOldPreloads
 * drops records older than an hour. isPreloading is a shared flag that startSmartPreloading claims
 * and clears. Work runs inside exec blocks, and exceptions are passed to recordException instead
 * of being thrown.
 */
package ch.dalnelin.privatalk.feature.cache

import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl
import ch.dalnelin.privatalk.feature.chat.MessageListAdapter

import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("unused")
object MessageCachePreloader {

    private const val CACHE_SIZE_PER_CHAT = 50

    private const val TAG = "MessageCachePreloader"

    private val isPreloading = AtomicBoolean(false)

    /**
     * Maps a chat ID to the System.currentTimeMillis value of its last successful preload.
     */
    private val preloadedChats = ConcurrentHashMap<Long, Long>()

    /**
     * Preload messages for a specific chat into cache
     */
    fun preloadChatIfNeeded(chatId: Long) {
        if (chatId <= 0) return

        exec {
            try {
                // Check if we've recently preloaded this chat (within last 2 minutes)
                val lastPreloaded = preloadedChats[chatId] ?: 0L
                val now = System.currentTimeMillis()
                // A chat with no record reads as 0, so the difference is large and the preload
                // goes ahead; a chat filled 90 000 ms ago is inside the 120 000 ms window and is
                // skipped.
                if (now - lastPreloaded < 2 * 60 * 1000) {
                    return@exec // Skip if preloaded recently
                }

                Console.log("$TAG Preloading cache for chat $chatId...")

                val startTime = System.currentTimeMillis()

                // Get the cache entry
                val cacheEntry = MessageListAdapter.getCacheForChat(chatId)

                // Load latest messages
                val messages = MessagesManager
                    .obtain(chatId).obtain()?.getByChatId(chatId)

                // A null list leaves both the cache entry and preloadedChats unchanged, so the
                // next call tries again.
                messages?.let { messageList ->
                    // Sort by date and take the most recent ones
                    val recentMessages = messageList
                        .sortedByDescending { it.dateCreated?.time ?: 0L }
                        .take(CACHE_SIZE_PER_CHAT)

                    // Load messages into cache
                    recentMessages.forEachIndexed { index, entity ->
                        cacheEntry.messageCache[recentMessages.size - 1 - index] = entity

                        // Pre-calculate viewType
                        val viewType = calculateViewType(entity)
                        // Every cache uses slot size - 1 - index, which reverses the newest-first
                        // list: with 50 messages the newest (index 0) goes to slot 49 and the
                        // oldest to slot 0.
                        cacheEntry.viewTypeCache[recentMessages.size - 1 - index] = viewType

                        // Pre-calculate item ID
                        cacheEntry.itemIdCache[recentMessages.size - 1 - index] = entity.id ?: 0L
                    }

                    // These fields are set only after all slots have been written.
                    cacheEntry.dataSize = recentMessages.size
                    cacheEntry.dataVersion = System.currentTimeMillis()
                    cacheEntry.isValid = true
                    cacheEntry.lastAccessTime = now

                    // Remember we preloaded this chat
                    preloadedChats[chatId] = now

                    val loadTime = System.currentTimeMillis() - startTime
                    Console.log("$TAG Successfully preloaded ${recentMessages.size} messages for chat $chatId in ${loadTime}ms")
                }

            } catch (e: Exception) {
                recordException(e)
                Console.log("$TAG Failed to preload chat $chatId: ${e.message}")
            }
        }
    }

    /**
     * Start smart preloading in the background
     */
    fun startSmartPreloading() {
        // getAndSet claims the flag and returns its previous value in one atomic step, so a caller
        // that sees true returns without scheduling work.
        if (isPreloading.getAndSet(true)) {
            Console.log("$TAG Already preloading, skipping...")
            return
        }

        Console.log("$TAG Starting background message cache warming...")

        exec {
            try {
                Console.log("$TAG Cache warming infrastructure ready")

            } catch (e: Exception) {
                recordException(e)
                Console.log("$TAG Preloading failed: ${e.message}")
            } finally {
                // Clearing the flag in finally releases it whether the block completes or throws.
                isPreloading.set(false)
            }
        }
    }

    /**
     * Stop preloading (cleanup)
     */
    fun stopPreloading() {
        isPreloading.set(false)
        Console.log("$TAG Preloading stopped")
    }

    /**
     * Check if preloading is currently running
     */
    fun isCurrentlyPreloading(): Boolean {
        return isPreloading.get()
    }

    /**
     * Clean up old preload timestamps (older than 1 hour)
     */
    fun cleanupOldPreloads() {
        exec {
            try {
                val oneHourAgo = System.currentTimeMillis() - (60 * 60 * 1000)
                // filter builds a new map, so the keys being iterated are a snapshot and removing
                // entries from preloadedChats does not disturb the loop.
                val toRemove = preloadedChats.filter { it.value < oneHourAgo }.keys

                toRemove.forEach { preloadedChats.remove(it) }

                if (toRemove.isNotEmpty()) {
                    Console.log("$TAG Cleaned up ${toRemove.size} old preload timestamps")
                }
            } catch (e: Exception) {
                recordException(e)
            }
        }
    }

    /**
     * Returns 3 or 1 (file share or not) when accountId is null or differs from the current user's
     * account ID, and 4 or 2 when it matches; any exception gives 1.
     */
    private fun calculateViewType(entity: MessageEntity): Int {
        return try {
            if (entity.accountId != null) {
                // The user's accountID is parsed with toLongOrNull, so a missing or non-numeric ID
                // compares as 0.
                if ((entity.accountId ?: 0L) != (UserRepositorySingletonImpl.INSTANCE.getUser(true)?.accountID?.toLongOrNull() ?: 0L)) {
                    if (entity.isFileShare()) 3
                    else 1
                } else {
                    if (entity.isFileShare()) 4
                    else 2
                }
            } else if (entity.isFileShare()) {
                3
            } else {
                1
            }
        } catch (e: Exception) {
            recordException(e)
            1 // Safe fallback
        }
    }
}
