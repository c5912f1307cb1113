/*
 * Periodically marks the current user's own messages as deleted once they are older than a
 * configured lifetime. applyLifetime can store the lifetime on the cached user, then passes it to
 * handleLifetime, which replaces the Timer. Each timer tick runs removeMessages. That method walks
 * every chat's messages, flags the expired ones with deleted = 1, and hands each chat's flagged
 * list to that chat's MessagesManager. Shared atomics hold the active lifetime, the tick count and
 * a running-pass flag, and the synchronized methods serialize calls on this object.
 */
package ch.dalnelin.privatalk.commons.message

import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.util.NetworkUtil

import com.dalrovia.commons.extensions.CountDownLatch
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object MessagesLifetimeManager {

    private const val TAG = "Messages Lifetime :: Manager ::"

    // 1 minute tempo
    private const val TEMPO = 60

    /**
     * Replaced whenever a new positive lifetime is applied; null while expiry is off.
     */
    private var timer: Timer? = null

    /**
     * Read at the start of removeMessages; when false, ticks still run but no message is touched.
     */
    val ENABLED = AtomicBoolean(true)

    /**
     * Lifetime in seconds used by the expiry test; handleLifetime also compares against it to skip
     * reapplying an unchanged value.
     */
    internal val lifetime = AtomicLong()

    /**
     * Reset to 0 whenever a new positive lifetime starts; it only feeds the tick log.
     */
    internal val counter = AtomicInteger()

    /**
     * Set to true only after the offline check passes, and cleared at the end of a pass or in its
     * error handler.
     */
    private val removing = AtomicBoolean()

    /**
     * When offline, nothing is stored and the timer is left unchanged, so the lifetime must be
     * applied again later to take effect. With updateUser false, only the timer changes.
     */
    @Synchronized
    fun applyLifetime(lifetimeInSeconds: Long, updateUser: Boolean = true) {

        exec({

            recordException(it)

        }, {

            if (NetworkUtil.isOffline()) {

                Console.error("$TAG User is offline")

                return@exec
            }

            Console.log("$TAG START :: Lifetime in seconds = $lifetimeInSeconds, Update user = $updateUser")

            if (updateUser) {

                // If no user is returned, only an error is logged; handleLifetime still runs.
                UserRepositorySingletonImpl.INSTANCE.getUser(false)?.let {

                    it.messageLifeTime = lifetimeInSeconds

                    UserCacheSingletonImpl.INSTANCE.put(it)

                    Console.log("$TAG Lifetime value set")
                }

                    ?: Console.error("$TAG Null user")
            }

            handleLifetime(lifetimeInSeconds)
        })
    }

    private fun getTask(): TimerTask {

        return object : TimerTask() {

            override fun run() {

                // Skips this tick if the timer thread was interrupted; Thread.interrupted also
                // clears that flag.
                if (Thread.interrupted()) {

                    return
                }

                Console.log("$TAG TIMER ITERATION :: Iteration = ${counter.incrementAndGet()}, Lifetime = ${lifetime.get()}")

                removeMessages()
            }
        }
    }

    @Synchronized
    private fun handleLifetime(lifetimeInSeconds: Long) {

        // An unchanged value keeps the running timer and its counter instead of restarting the
        // 60-second wait.
        if (lifetimeInSeconds == lifetime.get()) {

            Console.log("$TAG END :: Lifetime in seconds is already set to: $lifetime")

            return
        }

        try {

            // The old schedule is stopped first so a lifetime change never leaves the previous
            // timer running; purge then drops cancelled tasks from its queue.
            timer?.cancel()
            timer?.purge()


            // A zero or negative lifetime turns expiry off, so no new timer is created.
            if (lifetimeInSeconds <= 0) {

                // Remember the disabled state so that the same lifetime can be applied again later
                lifetime.set(lifetimeInSeconds)

                timer = null

                return
            }

            counter.set(0)
            lifetime.set(lifetimeInSeconds)

            timer = Timer().also {

                // A cancelled Timer cannot take new tasks, so a fresh one is built for each
                // lifetime.
                it.schedule(getTask(), TEMPO * 1000L, TEMPO * 1000L)
            }

        } catch (e: Exception) {

            recordException(e)
        }
    }

    @Synchronized
    internal fun removeMessages() {

        if (!ENABLED.get()) {

            Console.log("$TAG Removing messages :: DISABLED")

            return
        }

        // Prevents a tick from starting a second pass while one is still collecting or updating
        // messages.
        if (!removing.get()) {

            exec({

                removing.set(false)
                recordException(it)

            }, {

                if (NetworkUtil.isOffline()) {

                    Console.log("$TAG Removing messages :: START")
                    Console.warning("$TAG Removing messages :: OFFLINE")

                    return@exec
                }

                Console.log("$TAG Removing messages :: START")

                removing.set(true)

                val total = AtomicInteger()

                val user = UserRepositorySingletonImpl.INSTANCE.getUser(false)

                val sekurData = SekurDataManager.obtain().obtain()

                val chats = sekurData?.chats?.all

                // One count per chat. A null chat list gives a zero-count latch, so the await
                // below returns at once.
                val latch = CountDownLatch(chats?.size ?: 0, "MessagesLifetimeManager.removeMessages")

                chats?.forEach { chat ->

                    exec({

                        latch.countDown()
                        recordException(it)

                    }, {

                        val chatId = chat?.id

                        val removedMessages = ArrayList<MessageEntity>()

                        chatId?.let {

                            val messages = ChatsRepositorySingletonImpl.INSTANCE.obtainMessages(
                                true,
                                it,
                                "MLM"
                            )

                            // One count per message of this chat; the chat's update waits on it,
                            // for at most 60 seconds.
                            val messagesLatch = CountDownLatch(messages.size, "MessagesLifetimeManager.removeMessages.2")

                            messages.forEach { message ->

                                exec({

                                    messagesLatch.countDown()
                                    recordException(it)

                                }, {

                                    val messageId = message.id
                                    val curTimeMs = System.currentTimeMillis()
                                    // A missing id becomes 0, and accountId > 0 is required, so a
                                    // message never counts as the user's when either id is
                                    // missing.
                                    val sender = message.accountId?.toLong() ?: 0
                                    val accountId = user?.accountID?.toLong() ?: 0
                                    val senderIsUser = accountId > 0 && sender == accountId
                                    val messageDate = message.dateCreated?.time ?: 0
                                    // Only the user's own messages expire. Example: a message
                                    // created at 1,000,000 ms with a lifetime of 300 s is expired
                                    // once the clock reaches 1,300,000 ms.
                                    val expired = if (senderIsUser) {

                                        messageDate + lifetime.get() * 1000 <= curTimeMs

                                    } else {

                                        false
                                    }

                                    messageId?.let {

                                        // isNotDeleted keeps messages flagged on an earlier pass
                                        // out of the list and the total.
                                        if (expired && message.isNotDeleted()) {

                                            Console.log("$TAG Removing messages :: To be scheduled for removal :: " +
                                                    "Message = ${message.getText()}, Chat Id = $chatId, Message Id = $messageId")

                                            // The message is only flagged here; it is written
                                            // through MessagesManager.update once the chat's
                                            // messages have been checked.
                                            message.deleted = 1

                                            removedMessages.add(message)

                                            total.incrementAndGet()

                                            Console.log("$TAG Removing messages :: Scheduled for removal :: " +
                                                    "Message = ${message.getText()}, Chat Id = $chatId, Message Id = $messageId")
                                        }
                                    }

                                    messagesLatch.countDown()
                                })
                            }

                            try {

                                // On timeout this only logs, and the chat is still updated with
                                // whatever has been collected so far.
                                if (!messagesLatch.await(60, TimeUnit.SECONDS)) {

                                    Console.error("$TAG Removing messages :: MESSAGES TIMEOUT, Chat Id = $chatId")
                                }

                            } catch (e: java.lang.Exception) {

                                recordException(e)
                            }
                        }

                        latch.countDown()

                        chat?.id?.let {

                            // Passes the chat's flagged list, which may be empty, to that chat's
                            // manager; nothing happens if obtain returns null.
                            with(MessagesManager.obtain(it).obtain()) {

                                this?.update(removedMessages, true)
                            }
                        }

                    })

                }

                try {

                    // Bounds the wait for all chats to 60 seconds in total; a timeout is logged
                    // and the pass still finishes.
                    if (!latch.await(60, TimeUnit.SECONDS)) {

                        Console.error("$TAG Removing messages :: CHATS TIMEOUT")
                    }

                } catch (e: java.lang.Exception) {

                    recordException(e)
                }

                if (total.get() > 0) {

                    Console.log("$TAG Removing messages :: " +
                            "END :: Total messages scheduled for removal :: Count = ${total.get()}")

                } else {

                    Console.log("$TAG Removing messages :: END :: No messages scheduled for removal")
                }

                // Clearing the flag here lets the next tick start a new pass.
                removing.set(false)

                Console.log("$TAG Removing messages :: END :: OK")
            })

        } else {

            Console.warning("$TAG Removing messages :: " +
                    "BUSY - Self-destruct operation already in progress")
        }
    }

    /**
     * Returns false during the offline check and after a pass ends, so it only reports an active
     * removal pass.
     */
    fun isProcessingMessages(): Boolean {

        return removing.get()
    }
}
