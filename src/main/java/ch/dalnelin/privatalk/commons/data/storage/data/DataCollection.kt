/*
 * Keeps an in-memory map of entities keyed by their numeric id, which can be rebuilt from a
 * generic deserialized tree and is read and written through a lazily created MapWrapper. Every
 * mutation is bracketed by onChangeStart and onChange calls that carry the same action tag.
 * onChangeStart opens a transaction from the subclass's manager and stores it in a companion map
 * under that tag. onChange raises the data version, asks the manager to apply the change, then
 * removes and ends the stored transaction. Starting the same tag again before it completes
 * replaces the earlier entry. Subclasses supply the entity name and the manager, and may list
 * environments that checkEnvironment treats as blocked.
 */
package ch.dalnelin.privatalk.commons.data.storage.data

import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback

import com.fasterxml.jackson.annotation.JsonCreator
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.creation.instantiation.InstantiableParametrized
import com.dalrovia.commons.data.model.entity.Entity
import com.dalrovia.commons.data.wrapper.map.MapWrapper
import com.dalrovia.commons.destruction.clear.ClearingFromAndNotify
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.wrapToList
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.modification.OnChange
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.transaction.Transaction
import com.dalrovia.commons.versioning.DataVersion

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Items are keyed by their id as a Long, and every put path skips an item whose id is null.
 */
abstract class DataCollection<T : Entity> @JsonCreator constructor() :

    DataVersion(),
    OnChange,
    ClearingFromAndNotify,
    InstantiableParametrized<LinkedTreeMap<String, Any>, T> {

    companion object {

        /**
         * Global switch shared by all collections that turns on the verbose logging in populate
         * and processItems.
         */
        val DEBUG = AtomicBoolean()

        /**
         * Shared by every instance: onChangeStart adds an entry under the action tag, and onChange
         * for that same tag removes and ends it.
         */
        private val TRANSACTIONS = ConcurrentHashMap<String, Transaction>()
    }

    /**
     * Initialised from the manager's environment; checkEnvironment may replace it with the cached
     * user's email.
     */
    protected open var environment: String = managerEnvironment

    @SerializedName("dataMap")
    protected var dataMap = ConcurrentHashMap<Long, T>()

    // Not serialized; created on first access from the current data map.
    @Transient
    private var wrap: MapWrapper<T>? = null

    /**
     * Expects keys to be id strings and values to be entity trees; each value becomes a T through
     * instantiate and is stored under key.toLong().
     */
    constructor(

        data: LinkedTreeMap<String, Any>

    ) : this() {

        data.let {

            val logTag = getEntityName() + ".constructor.LinkedTreeMap"

            onChangeStart(logTag)

            try {

                // Replaced before wrapper() is first called, so the wrapper it creates is built
                // over this fresh map.
                dataMap = ConcurrentHashMap()

                data.forEach {

                    val key = it.key
                    val value = it.value

                    @Suppress("UNCHECKED_CAST")
                    val item = instantiate(value as LinkedTreeMap<String, Any>)
                    // For example, key "42" is stored under 42L; a non-numeric key throws, which
                    // lands in the catch below.
                    wrapper().put(logTag, key.toLong(), item)
                }

                onChange(true, logTag)

            } catch (e: Exception) {

                Console.error(e)

                // The change completes without notifying, and entries stored before the failure
                // stay in the map.
                onChange(false, logTag)
            }
        }
    }

    fun count(): Int = wrapper().getSize()

    @Suppress("SENSELESS_COMPARISON")
    fun getById(uid: Long): T? {

        return wrapper().get(uid)
    }

    /**
     * doRemove's inner change never notifies because it passes false, so only this outer change
     * honours notify.
     */
    fun delete(uid: Long, from: String, notify: Boolean) {

        val logTag = "delete(from='$from',notify=$notify).$uid"

        onChangeStart(logTag)
        doRemove("delete(from='$from')", uid, false)
        onChange(notify, logTag)
    }

    fun delete(uid: Long, callback: ApiCallback, from: String, notify: Boolean) {

        val log = "delete.${uid}.withCallback"

        onChangeStart(log)

        // The completion runs synchronously inside doRemove, so the callback fires only after both
        // changes have completed.
        doRemove("delete.withCallback(from='$from')", uid, false) {

            onChange(notify, log)
            callback.onSuccess(uid)
        }
    }

    fun delete(ids: List<Long>, from: String, notify: Boolean) {

        // An empty list returns before any change is opened, so nothing is versioned or pushed.
        if (ids.isEmpty()) {

            return
        }

        val logTag = "delete.ids"

        onChangeStart(logTag)

        doRemove("delete(from='$from',count=${ids.size})", ids, false)
        onChange(notify, logTag)
    }

    fun update(item: T?, notify: Boolean) {

        val tag = "update"

        onChangeStart(tag)

        // The outer change notifies only when the item was stored.
        if (put(item, "update.item", false)) {

            onChange(notify, tag)

        } else {

            onChange(false, tag)
        }
    }

    /**
     * Returns true only when both the item and its id are non-null; completed runs in every case,
     * after the store when one happens.
     */
    protected open fun put(item: T?, from: String, notify: Boolean, completed: Runnable? = null): Boolean {

        return item?.let {

            it.id?.let { it1 ->

                val uid = it1.toLong()
                val tag = getEntityName() + ".put.item(notify=$notify,from='$from')"

                onChangeStart(tag)

                wrapper().put(tag, uid, it)

                onChange(notify, tag)

                completed?.run()

                // Non-local return, so the elvis branch below runs only when item is null or its
                // id is null.
                return true
            }

        } ?: run {

            if (item != null && item.id == null) {

                completed?.run()
            }

            if (item == null) {

                completed?.run()
            }

            return false
        }
    }

    fun update(items: List<T>, notify: Boolean) {

        // With notify false, no outer change is opened, though each put still opens and completes
        // its own non-notifying change.
        if (notify && items.isNotEmpty()) {

            onChangeStart("update.items")
        }

        // Becomes true if any put succeeds; for [id=1, id=null] it ends true.
        var isChanged = false

        items.forEach {

            if (put(it, "update.items(size=${items.size})", false)) {

                if (!isChanged) {

                    isChanged = true
                }
            }
        }

        if (notify && items.isNotEmpty()) {

            onChange(isChanged, "update.items")
        }
    }

    /**
     * Clears each entity's messages through MessagesManager before emptying the map, and runs
     * completed after the final change.
     */
    protected open fun doClear(from: String, isOnline: Boolean, completed: Runnable? = null) {

        Console.debug("${getEntityName()} :: Do clear from :: '$from' ::")

        val logTag = "${getEntityName()}.doClear"

        onChangeStart(logTag)

        // Ids are snapshotted first so the map clear below cannot affect the loop.
        val entitiesToClear = all.map { item -> item?.id?.toLong() }

        entitiesToClear.forEach { id ->

            id?.let {

                try {

                    MessagesManager.obtain(it).obtain()?.clear(
                        "${getEntityName()}.doClear(from='$from')",
                        false
                    )

                } catch (t: Throwable) {

                    // A failure for one id is recorded and does not stop the remaining ids or the
                    // map clear.
                    recordException(t)
                }
            }
        }

        wrapper().clear("${getEntityName()}.doClear(from='$from')")

        onChange(isOnline, logTag)
        completed?.run()
    }

    override fun clear(from: String, isOnline: Boolean) {

        onChangeStart("clear")
        // The inner clear always completes without notifying; only the outer change uses isOnline.
        doClear(from, false)
        onChange(isOnline, "clear")
    }

    open fun deleteAll(notify: Boolean, completed: Runnable? = null) {

        // The first lambda records the throwable it receives and still runs completed, so callers
        // hear back whether the clear succeeds or throws.
        exec({

            recordException(it)

            completed?.run()

        }, {

            val logTag = getEntityName() + ".deleteAll"

            onChangeStart(logTag)

            wrapper().clear(logTag)

            onChange(notify, logTag)

            completed?.run()
        })
    }

    protected open fun doRemove(
        from: String,
        toRemove: List<Long>,
        isOnline: Boolean,
        completed: Runnable? = null
    ) {

        val logTag = getEntityName() + ".doRemove"

        onChangeStart(logTag)

        // The index only appears in the log tag.
        toRemove.forEachIndexed { index, key ->

            wrapper().remove("doRemove(from='$from',index=$index)", key)
        }

        onChange(isOnline, logTag)

        completed?.run()
    }

    fun doRemove(from: String, uid: Long, isOnline: Boolean, completed: Runnable? = null) {

        doRemove(from, uid.wrapToList(), isOnline, completed)
    }

    /**
     * The lock is per instance, while TRANSACTIONS is shared by all instances.
     */
    @Synchronized
    override fun onChangeStart(action: String) {

        Console.log("On change :: STARTED :: $action")

        // When the manager returns no transaction, nothing is stored and the matching onChange
        // returns true.
        manager().transaction(action)?.let {

            TRANSACTIONS[action] = it
        }
    }

    /**
     * Returns the ending transaction's state, or true when no transaction was stored under this
     * tag.
     */
    @Synchronized
    override fun onChange(isOnline: Boolean, action: String): Boolean {

        fun log(content: String) {

            val init = "On change :: COMPLETING :: $action ::"

            Console.log("$init $content")
        }

        fun start() {

            log("START")
        }

        fun end() {

            log("END")
        }

        fun fail() {

            Console.error("On change :: COMPLETING :: $action :: FAILED")
        }

        start()

        try {

            log("Data version set to ${increaseVersion()}")

            val sessionOperation = "${getEntityName()}.onChange(action='$action')"
            val stored = manager().apply(sessionOperation, isOnline)

            if (stored) {

                log("Data pushed with success")

            } else {

                Console.warning("On change :: COMPLETING :: $action :: Data not pushed")
            }

        } catch (t: Throwable) {

            // Failures from the version bump or apply are recorded, and the transaction below is
            // still ended.
            recordException(t)
        }

        // Removing the entry before ending it means each stored transaction is ended at most once.
        return TRANSACTIONS.remove(action)?.let {

            val state = it.end(isOnline)

            if (state) {

                end()

            } else {

                fail()
            }

            return state

        } ?: run {

            return true
        }
    }

    /**
     * Unlike update, the outer change honours notify even when nothing was stored; the put result
     * is returned.
     */
    open fun insert(item: T?, from: String, notify: Boolean): Boolean {

        val tag = "insert(from='$from').item"

        onChangeStart(tag)

        val stored = put(item, tag, false)

        onChange(notify, tag)

        return stored
    }

    fun populate(
        newItems: List<T>,
        notify: Boolean
    ) {

        populate(newItems, notify, null)
    }

    /**
     * A null or empty list still calls obtain, with an empty list; otherwise obtain receives the
     * whole collection, not just the new items.
     */
    fun populate(
        items: List<T>?,
        notify: Boolean,
        obtain: OnObtain<List<T>>?,
        logTag: String = getEntityName()
    ) {

        val tag = "$logTag Populate ::"

        if (DEBUG.get()) {

            Console.log("$tag START")
        }

        exec {

            if (!items.isNullOrEmpty()) {

                if (DEBUG.get()) {

                    Console.log("$tag To process: %d", items.size)
                }

                // Opens a "populate" change around processItems, which opens its own non-notifying
                // change.
                onChangeStart("populate")

                processItems(items, false, "$tag PROCESSING ::")

                onChange(notify, "populate")

                val processed = all

                if (DEBUG.get()) {

                    Console.log("$tag Processed, sending to callback: ${processed.size}")
                }

                obtain?.onCompleted(processed)

            } else {

                if (DEBUG.get()) {

                    Console.log("$tag Nothing to process")
                }

                obtain?.onCompleted(listOf())
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected open fun processItems(newItems: List<T>, notify: Boolean, tag: String = getEntityName()) {

        val logTag = getEntityName() + ".processItems"

        onChangeStart(logTag)

        if (DEBUG.get()) {

            Console.log("$tag START Size: %d", newItems.size)
        }

        newItems.forEach {

            it?.id?.let { uid ->

                wrapper().put("processItems.size=${newItems.size}", uid.toLong(), it)
            }
        }

        onChange(notify, logTag)
    }

    /**
     * Returns true even when every item is skipped for a null id.
     */
    protected open fun put(
        items: List<T>,
        from: String,
        notify: Boolean,
        completed: Runnable? = null
    ): Boolean {

        val tag = getEntityName() + ".put.items(notify=$notify,from='$from')"

        onChangeStart(tag)

        items.forEach {

            it?.id?.let { uid ->

                wrapper().put(tag, uid.toLong(), it)
            }
        }

        onChange(notify, tag)

        completed?.run()

        return true
    }

    /**
     * Writes into the caller's map directly rather than through the wrapper, so this collection's
     * map is untouched.
     */
    protected fun put(
        item: T?,
        items: ConcurrentHashMap<Long, T>,
        notify: Boolean,
        completed: Runnable? = null
    ) {

        item?.let {

            val uid: Long? = it.id

            uid?.let { id ->

                val tag = getEntityName() + ".put.intoItems"

                onChangeStart(tag)

                items.put(id, item)

                onChange(notify, tag)

                completed?.run()
            }
        }

        if (item != null && item.id == null) {

            completed?.run()
        }

        if (item == null) {

            completed?.run()
        }
    }

    /**
     * With the default empty list, checkEnvironment only logs.
     */
    protected open fun getBlockedEnvironments(): List<String>
        = emptyList()

    /**
     * Changes the environment only when it is the literal "default" and a cached user has a
     * non-empty email, which then becomes the environment.
     */
    private fun fixEnvironment() {

        if (environment == "default") {

            UserCacheSingletonImpl.INSTANCE.get()?.let { user ->

                user.email?.let { email ->

                    if (email.isNotEmpty()) {

                        environment = email
                        Console.warning("Chats :: ${hashCode()} :: Environment fixed :: Environment = '$environment'")
                    }
                }
            }
        }
    }

    protected fun checkEnvironment(whichOne: String? = "Default") {

        // For example, with ["default"] blocked and the environment set to "default", this branch
        // runs and fixEnvironment can swap in the user's email.
        if (getBlockedEnvironments().firstOrNull { it == environment } != null) {

            Console.warning("Chats :: ${hashCode()} :: Constructor :: $whichOne :: Environment = '$environment'")

            fixEnvironment()

        } else {

            Console.debug("Chats :: ${hashCode()} :: Constructor :: $whichOne :: Environment = '$environment'")
        }
    }

    protected abstract fun getEntityName(): String
    /**
     * The JVM name keeps this getter's signature apart from the abstract getEntityName().
     */
    @get:JvmName("entityNameValue") protected val entityName: String get() = getEntityName()

    protected abstract fun manager(): DataManagement<*>

    /**
     * Calls the manager on every read rather than caching the value.
     */
    private val managerEnvironment: String get() = manager().environment

    /**
     * Builds a new list from the wrapper on each access, so callers get a snapshot.
     */
    val all: CopyOnWriteArrayList<T> get() = wrapper().toList()

    val allIdentifiers: CopyOnWriteArrayList<Long> get() = wrapper().toKeysList()

    protected fun getDataCopy(): Map<Long, T> = wrapper().getDataCopy()

    /**
     * Gson skips the transient field, so after deserialization the wrapper is created here, once,
     * over the current dataMap and environment.
     */
    @Synchronized
    private fun wrapper(): MapWrapper<T> {

        wrap?.let { return it }

        val created = MapWrapper(this, environment, dataMap)
        wrap = created

        return created
    }
}
