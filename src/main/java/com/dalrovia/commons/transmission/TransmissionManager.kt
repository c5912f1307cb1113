/*
 * Keeps a queue of items inside another manager's data and sends them through a replaceable
 * strategy on one daemon worker thread. schedule adds and commits an item on the worker, then
 * calls send; send runs one doSend pass at a time, and a call made during a pass triggers one more
 * pass afterwards. Each pass sends a snapshot of the queue, unschedules the items that succeed,
 * reschedules the ones that fail, commits once, and sets a single retry 30 seconds later while
 * items remain or the strategy is not ready. delete runs on the caller's thread.
 */
package com.dalrovia.commons.transmission

import android.content.Intent

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.context.ContextualManager
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.modification.Add
import com.dalrovia.commons.obtain.Obtain
import com.dalrovia.commons.obtain.OnObtain

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps items scheduled in a manager's data (D) and sends them one by one, on its own thread,
 * through the current sending strategy. Sent items are unscheduled, failed ones go to the end of
 * the queue and are tried again later.
 */
abstract class TransmissionManager<D : Add<T>, T>(

    private val dataManager: Obtain<ContextualManager<D>>

) : TransmissionManagement {

    companion object {

        private const val RETRY_DELAY_SECONDS = 30L
    }

    /**
     * With one thread, schedule jobs, send passes and retries run one after another in submission
     * order, and as a daemon it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->

        Thread(runnable, "TransmissionManager").apply { isDaemon = true }
    }

    /**
     * sending is true while a pass is queued or running, sendAgain records send calls made
     * meanwhile, and retryScheduled allows only one timed retry to be pending.
     */
    private val sending = AtomicBoolean()
    private val sendAgain = AtomicBoolean()
    private val retryScheduled = AtomicBoolean()

    /**
     * Volatile so that a context injected on one thread is seen by the worker thread.
     */
    @Volatile
    private var context: BaseApplication? = null

    abstract var currentSendingStrategy: TransmissionManagerSendingStrategy<T>

    abstract fun getSendingDefaultStrategy(): TransmissionManagerSendingStrategy<T>

    abstract fun getScheduled(): List<T>

    /**
     * Moves a failed item to the end of the queue.
     */
    protected abstract fun doReSchedule(scheduled: T): Boolean

    /**
     * Removes an item; returns it, or null when it was not scheduled.
     */
    protected abstract fun doUnSchedule(scheduled: T): T?

    open fun getWho(): String = javaClass.simpleName

    open fun getLogTag(): String = "Transmission :: ${getWho()} ::"

    fun getDataManager() = dataManager

    /**
     * Null when either the data manager or its data is missing; schedule then reports false.
     */
    fun getManagedData(): D? = dataManager.obtain()?.obtain()

    open fun injectContext(ctx: BaseApplication) {

        context = ctx
    }

    /**
     * Falls back to the application's global context until injectContext has run.
     */
    fun takeContext(): BaseApplication = context ?: BaseApplication.takeContext()

    fun sendBroadcast(intent: Intent) = takeContext().sendBroadcast(intent)

    open fun onAtLeastOneSuccess() {

        Console.log("${getLogTag()} At least one item sent")
    }

    /**
     * Adds the item to the queue, stores the queue and starts sending.
     */
    fun schedule(what: T, callback: OnObtain<Boolean>? = null) {

        worker.execute {

            val scheduled = try {

                // True only when add returned true and the commit succeeded; missing data makes
                // the comparison false, so the callback receives false and no send starts.
                getManagedData()?.add(what) == true && commit("schedule")

            } catch (t: Throwable) {

                // On an exception only onFailure runs; onCompleted is skipped, and so is sending.
                callback?.onFailure(t)

                return@execute
            }

            callback?.onCompleted(scheduled)

            if (scheduled) {

                send()
            }
        }
    }

    /**
     * Removes the item from the queue, on the calling thread.
     */
    fun delete(what: T, callback: OnObtain<Boolean>) {

        val deleted = try {

            // False when the item was not in the queue or the store failed.
            doUnSchedule(what) != null && commit("delete")

        } catch (t: Throwable) {

            callback.onFailure(t)

            return
        }

        callback.onCompleted(deleted)
    }

    override fun send() {

        // Example: the first call changes the flag from false to true and queues a pass; three
        // more calls during that pass only set sendAgain, which leads to exactly one extra pass.
        if (!sending.compareAndSet(false, true)) {

            sendAgain.set(true)

            return
        }

        worker.execute {

            try {

                doSend()

            } catch (t: Throwable) {

                Console.error("${getLogTag()} Sending failed", t)

            } finally {

                // Cleared before sendAgain is checked, so the follow-up send() can claim the flag
                // again.
                sending.set(false)
            }

            if (sendAgain.getAndSet(false)) {

                send()
            }
        }
    }

    private fun doSend() {

        // Copied, so the loop walks a fixed list while doUnSchedule and doReSchedule change the
        // live queue.
        val scheduled = getScheduled().toList()

        if (scheduled.isEmpty()) {

            return
        }

        // Read once, so the whole pass uses one strategy even if currentSendingStrategy is
        // replaced meanwhile.
        val strategy = currentSendingStrategy

        if (!strategy.isReady()) {

            Console.log("${getLogTag()} Not ready to send ${scheduled.size} item(s)")

            retryLater()

            return
        }

        var sent = 0

        scheduled.forEach { item ->

            val success = try {

                // A thrown exception counts as a failed item, so one bad item does not stop the
                // rest of the pass.
                strategy.executeSending(item)

            } catch (t: Throwable) {

                Console.error("${getLogTag()} Item not sent", t)

                false
            }

            if (success) {

                doUnSchedule(item)
                sent++

            } else {

                // Example: with queue [a, b, c] where b fails, a and c are removed and b moves to
                // the end.
                doReSchedule(item)
            }
        }

        // One commit stores every change the pass made; its result is not checked.
        commit("send")

        Console.log("${getLogTag()} Sent ${sent} of ${scheduled.size} item(s)")

        if (sent > 0) {

            onAtLeastOneSuccess()
        }

        // Reads the live queue, so both failed items and items added during the pass lead to a
        // retry.
        if (getScheduled().isNotEmpty()) {

            retryLater()
        }
    }

    private fun retryLater() {

        if (retryScheduled.compareAndSet(false, true)) {

            worker.schedule({

                // Cleared before send so that the retry pass can set up the next retry.
                retryScheduled.set(false)
                send()

            }, RETRY_DELAY_SECONDS, TimeUnit.SECONDS)
        }
    }

    /**
     * The label takes the form "<who>.schedule", "<who>.delete" or "<who>.send"; the result is
     * false when no manager is obtained.
     */
    private fun commit(who: String) = dataManager.obtain()?.apply("${getWho()}.$who", false) == true
}
