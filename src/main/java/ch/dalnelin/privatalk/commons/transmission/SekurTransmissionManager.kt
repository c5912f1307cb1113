/*
 * A singleton transmission manager that sends the scheduled messages held by SekurMessagesManager
 * through a default strategy. For each entry, the strategy picks one path: a URI share, a file
 * share or a text send. It starts the asynchronous Messaging call, blocks the calling thread on a
 * one-shot latch until the callback counts down or a timeout passes, and returns the callback's
 * success flag. Entries with no chat ID are passed to delete instead. Rescheduling removes an
 * entry and then re-adds it to the managed data, and a successful round broadcasts a chat refresh.
 */
package ch.dalnelin.privatalk.commons.transmission

import android.content.Intent

import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.data.manager.SekurMessagesManager
import ch.dalnelin.privatalk.commons.data.storage.SekurScheduledData
import ch.dalnelin.privatalk.commons.data.storage.SekurScheduledMessage
import ch.dalnelin.privatalk.commons.message.Messaging
import ch.dalnelin.privatalk.commons.util.Const
import ch.dalnelin.privatalk.commons.util.NetworkUtil

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.atomic.CountDown
import com.dalrovia.commons.extensions.CountDownLatch
import com.dalrovia.commons.extensions.isNotEmpty
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.Obtain
import com.dalrovia.commons.transmission.TransmissionManager
import com.dalrovia.commons.transmission.TransmissionManagerSendingStrategy

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Central message transmission manager.
 */
object SekurTransmissionManager

    : TransmissionManager<SekurScheduledData, SekurScheduledMessage>(

    Obtain {

        // Passes the base class a supplier of the messages manager rather than a fixed instance.
        SekurMessagesManager.obtain()

    }) {

    override fun getWho() = SekurTransmissionManager::class.java.simpleName

    // Built once from the base tag, so every log line from this object shares the same prefix.
    private val logTag = "${super.getLogTag()} Sekur ::"

    override fun getLogTag() = logTag

    // Default sending strategy
    private val sendingDefaultStrategy = object : TransmissionManagerSendingStrategy<SekurScheduledMessage> {

        override fun executeSending(data: SekurScheduledMessage): Boolean {

            val overallTag = "$logTag Sending ::"

            Console.log("$overallTag Start")

            val uri = data.uri
            val file = data.file
            val chatId = data.chatId
            val text = data.message
            val quoteId = data.quoteId

            // A send is tried only when the device is online and a chat ID exists; otherwise
            // execution drops to the null-chat handling and returns false.
            if (NetworkUtil.isOnline() && chatId != null) {

                val cId = chatId.toLong()
                val dm = SekurDataManager.obtain()
                val data = dm.obtain()

                // A chat ID missing from the loaded data leaves chat null, so the entry returns
                // false without being deleted.
                val chat = data?.chats?.getById(cId)

                val action = OfflineMessageAction(overallTag)

                if (chat != null) {

                    // A URI wins over a file, and a file over plain text, so only one kind is sent
                    // per entry.
                    if (uri != null) {

                        val down = CountDownLatch(1, "SekurTransmissionManager.executeSending")
                        val success = AtomicBoolean()

                        Messaging.sendFileShare(

                            chat,

                            uri,

                            FileShareUriCallback(success, down),

                            action

                        )

                        try {

                            // If the wait ends before the callback runs, success is still false,
                            // so a slow upload counts as failed.
                            down.await(15, TimeUnit.MINUTES)

                        } catch (e: Exception) {

                            Console.error("$overallTag ERROR: ${e.message}")

                            recordException(e)
                        }

                        return success.get()

                    } else if (file != null && isNotEmpty(file)) {

                        val down = CountDownLatch(1, "SekurTransmissionManager.executeSending.2")
                        val success = AtomicBoolean()

                        Messaging.sendFileShare(

                            chat,

                            file,

                            FileShareFileCallback(success, down),

                            action

                        )

                        try {

                            // Same 15-minute bound as the URI path.
                            down.await(15, TimeUnit.MINUTES)

                        } catch (e: Exception) {

                            Console.error("$overallTag ERROR: ${e.message}")

                            recordException(e)
                        }

                        return success.get()

                    } else {

                        val down = CountDownLatch(1, "SekurTransmissionManager.executeSending.3")
                        val success = AtomicBoolean()

                        // The outer try also catches errors thrown while starting the send, not
                        // just while waiting.
                        try {

                            // The sent text is passed along so the callback can find leftover
                            // local copies of it.
                            val callback = MessageSendCallback(success, cId, down, overallTag, text)

                            Messaging.sendMessage(

                                chat,

                                text,

                                quoteId,

                                callback,

                                action

                            )

                            try {

                                // Text gets a shorter 60-second wait than file shares.
                                down.await(60, TimeUnit.SECONDS)

                            } catch (e: Exception) {

                                Console.error("$overallTag ERROR: ${e.message}")

                                recordException(e)
                            }

                        } catch (e: Exception) {

                            Console.error("$overallTag ERROR: ${e.message}")

                            recordException(e)
                        }

                        return success.get()
                    }
                }
            }

            // An entry without a chat ID can never reach a chat, so it is handed to delete rather
            // than sent.
            if (chatId == null) {

                Console.error("$overallTag Null chat ID")

                try {

                    val down: CountDown = CountDownLatch(1, "SekurTransmissionManager.executeSending.4")

                    delete(data, DeleteNullChatCallback(overallTag))

                    try {

                        down.await(10, TimeUnit.SECONDS)

                    } catch (e: Exception) {

                        Console.error("$overallTag ERROR: ${e.message}")

                        recordException(e)
                    }

                } catch (e: Exception) {

                    Console.error("$overallTag ERROR: ${e.message}")

                    Console.error(e)
                }
            }

            return false
        }

        // Ready only when the data manager exists and its data has loaded. A TimeoutException
        // means loading is still under way, so it counts as not ready instead of being recorded as
        // an error.
        override fun isReady() = try {

            val manager = getDataManager().obtain()

            if (manager != null) {

                val ready = manager.obtain() != null

                if (!ready) {

                    Console.log("$logTag isReady: Manager data not ready yet")
                }

                ready

            } else {

                Console.log("$logTag isReady: DataManager not available")
                false
            }

        } catch (e: TimeoutException) {

            Console.log("$logTag isReady: Data loading still in progress (timeout: ${e.message})")
            false

        } catch (e: Exception) {

            Console.error("$logTag isReady: Unexpected error: ${e.message}")
            recordException(e)
            false
        }
    }

    // Succeeds only if the entry was found and removed and then added back; an entry that was not
    // present is never added.
    override fun doReSchedule(scheduled: SekurScheduledMessage) =

        doUnSchedule(scheduled) != null && getManagedData()?.add(scheduled) == true

    // Returns the entry itself on removal so doReSchedule can test it against null. It returns
    // null when the managed data is absent or lacks the entry.
    override fun doUnSchedule(scheduled: SekurScheduledMessage) =

        if (getManagedData()?.remove(scheduled) == true) {

            scheduled

        } else {

            null
        }

    override fun injectContext(ctx: BaseApplication) {

        // Only the exact context already held is accepted; an equal but distinct instance fails
        // the identity check.
        if (ctx !== takeContext()) {

            throw IllegalArgumentException("Invalid context provided")
        }
    }

    // Depends on sendingDefaultStrategy being declared above, since object properties initialise
    // in declaration order.
    override var currentSendingStrategy: TransmissionManagerSendingStrategy<SekurScheduledMessage> =

        getSendingDefaultStrategy()

    // Absent managed data yields an empty list instead of null.
    override fun getScheduled() =

        getManagedData()?.messages ?: emptyList()

    override fun getSendingDefaultStrategy() = sendingDefaultStrategy

    // After the base handling, broadcasts a chat-refresh intent tagged with this cause.
    override fun onAtLeastOneSuccess() {

        super.onAtLeastOneSuccess()

        val intent = Intent().apply {

            action = Const.BROADCAST_REFRESH_CHATS

            putExtra(Const.BROADCAST_REFRESH_CHATS_CAUSE, "onAtLeastOneSuccess")
        }

        sendBroadcast(intent)
    }
}
