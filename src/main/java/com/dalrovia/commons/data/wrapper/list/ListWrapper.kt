/*
 * Keeps a published snapshot of a collection fetched through a DataAccess and swaps it on each
 * load. Every refresh is queued, including the constructor's own and those caused by manager
 * pushes. drain runs one load at a time and folds all requests queued meanwhile into the next
 * load. That load uses the last request's filters and answers every callback in the batch. A load
 * registers the push listener with the managers, fetches, runs the filters in turn on one shared
 * set and publishes the result.
 */
package com.dalrovia.commons.data.wrapper.list

import com.dalrovia.commons.data.access.DataAccess
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.filtering.FilterAsync
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.management.DataPushResult
import com.dalrovia.commons.modification.OnChangeCompleted
import com.dalrovia.commons.obtain.Obtain
import com.dalrovia.commons.obtain.ObtainParametrized
import com.dalrovia.commons.obtain.OnObtain

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Filtered, sorted list view of a manager's data. It reloads when the manager or a linked manager
 * pushes data, tells completed after each load and setObtain after each push. Secured: positions
 * out of range read as null, and items without an identifier are left out.
 */
open class ListWrapper<T, ID, M>(

    private val identifier: String,
    private val accessProvider: Obtain<DataAccess<T, M>>? = null,
    private val access: DataAccess<T, M>? = null,
    private val identifierObtainer: ObtainParametrized<out ID?, in T>? = null,
    private val secured: Boolean = true,
    private val completed: OnChangeCompleted? = null,
    private val setObtain: OnObtain<in DataPushResult>? = null,
    private val defaultFilters: List<FilterAsync<T>> = emptyList()
) {

    companion object {

        /**
         * Shared by all instances; when true, each load logs its start and its end with the size.
         */
        val DEBUG = AtomicBoolean()
    }

    /**
     * One refresh call waiting in the queue.
     */
    private class Request<T>(

        val from: String,
        val filters: List<FilterAsync<T>>,
        val callback: ((Boolean, Throwable?) -> Unit)?
    )

    /**
     * Only ever replaced by publish with a new list, so readers always see a whole snapshot;
     * volatile makes the new reference visible across threads.
     */
    @Volatile
    private var items: List<T> = emptyList()

    /**
     * hashCode() tells apart, in the log, wrappers created with the same identifier.
     */
    private val tag = "ListWrapper :: $identifier :: ${hashCode()} ::"
    private val requests = ConcurrentLinkedQueue<Request<T>>()
    /**
     * Set while a load runs; compareAndSet in drain lets only one thread start a load.
     */
    private val loading = AtomicBoolean()
    private val initialized = AtomicBoolean()
    /**
     * Never reset: after terminate no load starts and no manager is registered.
     */
    private val terminated = AtomicBoolean()
    /**
     * A set, so each manager gets the push listener once, however often load registers it.
     */
    private val managers = CopyOnWriteArraySet<DataManagement<*>>()

    private val pushListener = object : OnObtain<DataPushResult> {

        override fun onCompleted(data: DataPushResult?) {

            // setObtain hears of the push only after the reload it queued finishes, possibly
            // merged with other requests; a load error turns it into onFailure.
            refresh("push(from='${data?.pushFrom}')") { _, error ->

                if (error == null) setObtain?.onCompleted(data) else setObtain?.onFailure(error)
            }
        }

        override fun onFailure(error: Throwable) {

            setObtain?.onFailure(error)
        }
    }

    /**
     * Runs after every stored property above is initialized, so the queue and flags exist when the
     * first load is queued during construction.
     */
    init {

        refresh("init")
    }

    val size: Int get() = items.size

    val list: List<T> get() = items

    /**
     * Unsecured reads throw IndexOutOfBoundsException: with three items, get(3) fails instead of
     * returning null.
     */
    fun get(position: Int): T? = if (secured) items.getOrNull(position) else items[position]

    fun isEmpty() = items.isEmpty()

    /**
     * Also true when requests are queued but their load has not started yet.
     */
    fun isBusy() = loading.get() || requests.isNotEmpty()

    /**
     * Set only by publish, so it stays true after loads that failed.
     */
    fun isNotInitialized() = !initialized.get()

    /**
     * Reloads the collection and runs it through the filters, in order. Requests made while
     * loading are merged into one more load.
     */
    fun refresh(
        from: String,
        filters: List<FilterAsync<T>> = defaultFilters,
        callback: ((success: Boolean, error: Throwable?) -> Unit)? = null
    ) {

        // Queued first, so a call made during a load is served when that load ends.
        requests.add(Request(from, filters, callback))

        drain()
    }

    /**
     * A load already running still finishes and publishes; callbacks of requests cleared here are
     * never called.
     */
    fun terminate() {

        terminated.set(true)
        requests.clear()

        managers.forEach { it.unregisterDataPushListener(pushListener) }
        managers.clear()
    }

    fun registerLinkedManagersDataPushListener() {

        // Each linked manager is obtained on its own, so one that throws is logged and the rest
        // still register; a failure of getLinkedManagers itself reaches the caller.
        dataAccess()?.getLinkedManagers()?.obtain()?.forEach {

            try {

                register(it.obtain())

            } catch (t: Throwable) {

                Console.error("$tag Linked manager not available", t)
            }
        }
    }

    /**
     * Fetches on Executor.MAIN; a missing access yields onCompleted(null), and the return after
     * onFailure keeps onCompleted from running too.
     */
    open fun getCollection(from: String, collectionCallback: OnObtain<Collection<T>?>) {

        exec {

            val data = try {

                dataAccess()?.obtain()

            } catch (t: Throwable) {

                collectionCallback.onFailure(t)

                return@exec
            }

            collectionCallback.onCompleted(data)
        }
    }

    /**
     * A fixed access wins; otherwise the provider is asked again on every call, and null comes
     * back when neither is given.
     */
    private fun dataAccess() = access ?: accessProvider?.obtain()

    private fun register(manager: DataManagement<*>?) {

        if (manager != null && !terminated.get() && managers.add(manager)) {

            manager.registerDataPushListener(pushListener)
        }
    }

    private fun drain() {

        // A failed compareAndSet means another thread is loading and will drain again when it is
        // done.
        if (terminated.get() || !loading.compareAndSet(false, true)) {

            return
        }

        // Takes every request queued at this moment. Example: A is loading while B and C arrive;
        // when A ends, B and C form one batch and load with C's filters, and both callbacks get
        // that result.
        val batch = generateSequence { requests.poll() }.toList()

        // Another drain may already have taken the requests; after the flag is released the queue
        // is checked again, so a request added meanwhile is not left waiting.
        if (batch.isEmpty()) {

            loading.set(false)

            if (requests.isNotEmpty()) {

                drain()
            }

            return
        }

        // The latest request decides what is loaded; every caller hears about it.
        val request = batch.last()

        // The flag is cleared before the callbacks, so a refresh called from one of them starts
        // its load at once.
        load(request.from, request.filters) { success, error ->

            loading.set(false)

            batch.forEach { it.callback?.invoke(success, error) }

            // Picks up requests queued while this load ran.
            if (requests.isNotEmpty()) {

                drain()
            }
        }
    }

    /**
     * Managers are registered on every load, so one that becomes available later is still picked
     * up; a failure here is logged and the load goes on.
     */
    private fun load(from: String, filters: List<FilterAsync<T>>, done: (Boolean, Throwable?) -> Unit) {

        if (DEBUG.get()) {

            Console.log("$tag Load :: START :: From = '$from'")
        }

        try {

            // An access whose manager is not a DataManagement gives null, which register ignores.
            register(dataAccess()?.getManagerAccess()?.obtain() as? DataManagement<*>)

            registerLinkedManagersDataPushListener()

        } catch (t: Throwable) {

            Console.error("$tag Manager not available", t)
        }

        getCollection(from, object : OnObtain<Collection<T>?> {

            override fun onCompleted(data: Collection<T>?) {

                // Null becomes an empty set; copying into the set keeps first occurrences in order
                // and drops equal duplicates.
                val what = CopyOnWriteArraySet(data ?: emptyList())

                if (secured) {

                    // Runs only when secured and an obtainer is given.
                    identifierObtainer?.let { obtainer -> what.removeIf { obtainer.obtain(it) == null } }
                }

                filter(from, what, filters, 0, true) { filtered ->

                    publish(from, what.toList())
                    // Items are published whatever the filters answered; done carries false when
                    // any filter failed or answered other than true.
                    done(filtered, null)
                }
            }

            // The previous items stay published and completed is not called.
            override fun onFailure(error: Throwable) {

                Console.error("$tag Load :: FAILED :: From = '$from'", error)

                done(false, error)
            }
        })
    }

    /**
     * Filters run one at a time, and the next one starts only from the previous one's callback;
     * each filter must answer, or the load and the loading flag never finish.
     */
    private fun filter(
        from: String,
        what: CopyOnWriteArraySet<T>,
        filters: List<FilterAsync<T>>,
        index: Int,
        success: Boolean,
        done: (Boolean) -> Unit
    ) {

        // With no filters, done(true) comes at once.
        if (index >= filters.size) {

            done(success)

            return
        }

        // Every filter works on the same set and sees what earlier filters left in it.
        filters[index].filter(from, what, object : OnObtain<Boolean> {

            override fun onCompleted(data: Boolean?) {

                // Null counts as false: the answers true, null, true give false.
                filter(from, what, filters, index + 1, success && data == true, done)
            }

            override fun onFailure(error: Throwable) {

                Console.error("$tag Filter $index failed", error)

                // A failing filter marks the run false, but later filters still run.
                filter(from, what, filters, index + 1, false, done)
            }
        })
    }

    private fun publish(from: String, loaded: List<T>) {

        items = loaded

        initialized.set(true)

        if (DEBUG.get()) {

            Console.log("$tag Load :: END :: From = '$from', Size = ${loaded.size}")
        }

        // completed is always told success here; failed loads never reach it.
        completed?.onChange(from, true)
    }
}
