/*
 * Holds one data object per manager in memory. It loads the object from Storage under a lock on
 * first use and writes it back either at once or through a shared, delayed saver thread. Writes
 * are serialized by a separate save lock. Every push listener receives a DataPushResult after a
 * reset, after the data-replacing apply, and after the other apply when notify is set. Memory
 * callbacks are registered with each application the manager is registered to, so data is saved
 * when the UI is hidden or memory runs low. Transactions are timestamps that count as busy until
 * they end or grow older than ten seconds.
 */
package com.dalrovia.commons.context

import android.content.ComponentCallbacks2
import android.content.res.Configuration

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.data.Storage
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.management.DataPushResult
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.transaction.Transaction

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base of the managers: one data object, persisted through Storage under the storage key, loaded
 * on first use; changes are pushed to the registered listeners.
 */
abstract class ContextualManager<T> : DataManagement<T> {

    companion object {

        /**
         * Lazy saves wait 1.5 s, so a burst of changes inside that window produces a single write.
         */
        private const val SAVE_DELAY_MS = 1500L
        private const val BUSY_TIMEOUT_MS = 10_000L

        /**
         * One daemon thread is shared by every manager, so delayed saves from all managers run one
         * after another and the thread never keeps the JVM alive.
         */
        private val SAVER: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->

            Thread(runnable, "ContextualManager.save").apply { isDaemon = true }
        }
    }

    /**
     * lock guards loading and reset, while saveLock serializes Storage writes, so a slow write
     * does not block obtain.
     */
    private val lock = Any()
    private val saveLock = Any()
    private val reading = AtomicBoolean()
    /**
     * True while a delayed save is queued, so further lazy applies in that window add no second
     * task.
     */
    private val saveScheduled = AtomicBoolean()
    private val transactions = ConcurrentHashMap<Any, Long>()
    private val pushListeners = CopyOnWriteArraySet<OnObtain<DataPushResult>>()
    private val registrations = CopyOnWriteArraySet<BaseApplication>()

    @Volatile
    private var context: BaseApplication? = null

    @Volatile
    private var current: T? = null

    // Saves pending changes when the app leaves the foreground or runs low on memory.
    private val memoryCallbacks = object : ComponentCallbacks2 {

        override fun onTrimMemory(level: Int) {

            // TRIM_MEMORY_UI_HIDDEN and every higher level trigger a save; the lower levels
            // reported while the app is running are ignored.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {

                save("onTrimMemory($level)")
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onLowMemory() {

            save("onLowMemory")
        }

        override fun onConfigurationChanged(newConfig: Configuration) = Unit
    }

    abstract fun getLazySaving(): Boolean

    abstract fun getInstantiateDataObject(): Boolean

    abstract fun getStorageKey(): String

    abstract fun createDataObject(): T

    override fun getWho(): String = javaClass.simpleName

    override fun getLogTag(): String = "${getWho()} ::"

    /**
     * The data in memory, loaded first if this is the first use.
     */
    override fun getData(): T? = current ?: obtain()

    protected open fun assignData(data: T?) {

        current = data
    }

    fun takeContext(): BaseApplication = context ?: BaseApplication.takeContext()

    override fun injectContext(context: BaseApplication) {

        this.context = context
    }

    override fun register(context: BaseApplication) {

        if (registrations.add(context)) {

            context.registerComponentCallbacks(memoryCallbacks)
        }
    }

    override fun isRegistered(context: BaseApplication) = registrations.contains(context)

    /**
     * Blocks while another thread loads. Reads the stored object, or creates a new one when
     * nothing is stored and the manager instantiates its data object.
     */
    open fun obtain(): T? {

        current?.let { return it }

        synchronized(lock) {

            // Checked again inside the lock, so a thread that waited while another was loading
            // returns that result and does not read Storage a second time.
            current?.let { return it }

            reading.set(true)

            try {

                val stored = try {

                    // With a null default, Storage.get skips its type check and returns whatever
                    // value is stored under the key.
                    Storage.get<T?>(getStorageKey(), null, "${getWho()}.obtain")

                } catch (t: Throwable) {

                    Console.error("${getLogTag()} Reading stored data failed", t)
                    // A failed read is treated as nothing stored, so a new object may be created
                    // in its place.
                    null
                }

                // For example, when nothing is stored and getInstantiateDataObject is true, the
                // data is a fresh createDataObject(). When it is false, the data stays null, and
                // every later getData tries to load again.
                val data = stored ?: if (getInstantiateDataObject()) createDataObject() else null

                if (DataManagement.DEBUG.get()) {

                    Console.log("${getLogTag()} Obtained :: Stored = ${stored != null}")
                }

                assignData(data)

                return data

            } finally {

                // Cleared in finally, so isReading cannot stay true after a read or
                // createDataObject throws.
                reading.set(false)
            }
        }
    }

    fun obtain(callback: OnObtain<T>) {

        // An exception from obtain goes to onFailure, and onCompleted is then not called.
        exec {

            val data = try {

                obtain()

            } catch (t: Throwable) {

                callback.onFailure(t)

                return@exec
            }

            callback.onCompleted(data)
        }
    }

    fun isBusy(): Boolean {

        // Entries older than BUSY_TIMEOUT_MS are dropped first. For example, a transaction started
        // 12 s ago and never ended no longer counts as busy.
        val now = System.currentTimeMillis()

        // A transaction replaced before it ended would keep the manager busy forever.
        transactions.entries.removeIf { now - it.value > BUSY_TIMEOUT_MS }

        return transactions.isNotEmpty()
    }

    fun isReading() = reading.get()

    override fun transaction(action: String): Transaction? {

        // A new object as the key keeps each transaction distinct, even when two share the same
        // action.
        val token = Any()

        transactions[token] = System.currentTimeMillis()

        if (DataManagement.DEBUG.get()) {

            Console.log("${getLogTag()} Transaction :: START :: $action")
        }

        return object : Transaction {

            /**
             * Returns true only on the first call. It returns false once the transaction has
             * already ended or has been dropped by isBusy for being too old.
             */
            override fun end(success: Boolean) = transactions.remove(token) != null
        }
    }

    override fun apply(who: String, notify: Boolean): Boolean {

        // Nothing is loaded, so there is nothing to store: returns false without loading or
        // notifying.
        if (current == null) {

            return false
        }

        // Lazy saving always reports true, because the write happens later.
        val stored = if (getLazySaving()) scheduleSave(who) else save(who)

        if (notify) {

            push(DataPushResult(stored, who))
        }

        return stored
    }

    /**
     * Replaces the data, stores it (at once when forced or not saving lazily) and pushes it.
     */
    fun apply(data: T, who: String, force: Boolean = false, callback: OnObtain<DataPushResult>? = null) {

        val result = try {

            assignData(data)

            // force bypasses lazy saving. For example, with lazy saving and force false, a write
            // is queued and the result is true before the write has run.
            DataPushResult(if (force || !getLazySaving()) save(who) else scheduleSave(who), who)

        } catch (t: Throwable) {

            // The data stays replaced in memory. Only the callback hears of the exception, and
            // listeners get no push.
            callback?.onFailure(t)

            return
        }

        push(result)
        callback?.onCompleted(result)
    }

    /**
     * Stores the current data now.
     */
    fun commit(who: String, callback: OnObtain<DataPushResult>) {

        val result = try {

            DataPushResult(save(who), who)

        } catch (t: Throwable) {

            callback.onFailure(t)

            return
        }

        callback.onCompleted(result)
    }

    /**
     * Drops the stored data and starts again from a new data object (or none).
     */
    open fun reset(who: String, callback: OnObtain<Boolean>) {

        try {

            // Runs under the load lock, so an obtain that finds no data waits until the reset has
            // finished.
            synchronized(lock) {

                Storage.delete(getStorageKey())

                assignData(if (getInstantiateDataObject()) createDataObject() else null)
            }

        } catch (t: Throwable) {

            callback.onFailure(t)

            return
        }

        Console.log("${getLogTag()} Reset :: From = '$who'")

        // Reports success even when the new data is null because the manager does not instantiate
        // its data object.
        push(DataPushResult(true, who))
        callback.onCompleted(true)
    }

    fun reset(markReason: String) {

        reset(markReason, object : OnObtain<Boolean> {

            override fun onCompleted(data: Boolean?) {

                Console.log("${getLogTag()} Reset completed :: '$markReason'")
            }

            override fun onFailure(error: Throwable) {

                Console.error("${getLogTag()} Reset failed :: '$markReason'", error)
            }
        })
    }

    override fun registerDataPushListener(listener: OnObtain<DataPushResult>) {

        pushListeners.add(listener)
    }

    override fun unregisterDataPushListener(listener: OnObtain<DataPushResult>) {

        pushListeners.remove(listener)
    }

    private fun push(result: DataPushResult) {

        // A listener whose onCompleted throws gets the error through its own onFailure, and the
        // remaining listeners still run.
        pushListeners.forEach {

            try {

                it.onCompleted(result)

            } catch (t: Throwable) {

                it.onFailure(t)
            }
        }
    }

    private fun scheduleSave(who: String): Boolean {

        if (saveScheduled.compareAndSet(false, true)) {

            SAVER.schedule({

                // Cleared before saving, so a change made during the write schedules another save
                // instead of being lost.
                saveScheduled.set(false)
                save(who)

            }, SAVE_DELAY_MS, TimeUnit.MILLISECONDS)
        }

        return true
    }

    private fun save(who: String): Boolean {

        // Null data is not written: returns false and leaves any stored value as it is.
        val data = current ?: return false

        synchronized(saveLock) {

            val stored = Storage.put(getStorageKey(), data)

            // Failures are always logged; successes are logged only with DEBUG on.
            if (!stored || DataManagement.DEBUG.get()) {

                Console.log("${getLogTag()} Saved :: From = '$who', Success = $stored")
            }

            return stored
        }
    }
}
