/*
 * Keeps file share entities in the shared data collection and maintains messagesMap, an index from
 * message ID to file share used by getByMessageId. The index follows the main data: each onChange
 * rebuilds it completely from dataMap, and refresh just runs onChange inside a tag pair.
 * processItems hands new items to the superclass without notification, adds the ones with a usable
 * message ID to the index, and then calls onChange once with the caller's notifyChange.
 */
package ch.dalnelin.privatalk.commons.data.storage.entities

import ch.dalnelin.privatalk.commons.data.FileShareEntity
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.data.storage.data.DataCollection

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.data.wrapper.map.MapWrapper
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.refreshing.RefreshingWithNotification

import java.util.concurrent.ConcurrentHashMap

class FileShares : DataCollection<FileShareEntity>, RefreshingWithNotification {

    // Message ID -> file share
    @SerializedName("messagesMap")
    @JsonProperty("messagesMap")
    private var messagesMap = ConcurrentHashMap<Long, FileShareEntity>()

    @JsonCreator
    constructor() : super() {

        checkEnvironment()
    }

    /**
     * Keys are message IDs as strings and values are entity data. A bad key or value throws, is
     * recorded, and leaves only the entries read before it.
     */
    constructor(data: LinkedTreeMap<String, Any>) : super(data) {

        checkEnvironment(LinkedTreeMap::class.simpleName)

        try {

            messagesMap = ConcurrentHashMap()

            for (e in data.entries) {

                val map = e.value as LinkedTreeMap<String, Any>

                wrapper().put("constructor.LinkedTreeMap", e.key.toLong(), FileShareEntity(map))
            }

        } catch (e: Exception) {

            recordException(e)
        }
    }

    /**
     * The callback always gets the item, whatever put returned.
     */
    fun insert(item: FileShareEntity, notifyChange: Boolean, callback: OnObtain<FileShareEntity>) {

        doInsert(item, notifyChange)

        callback.onCompleted(item)
    }

    override fun deleteAll(notifyChange: Boolean, runnable: Runnable?) {

        messagesMap.clear()

        super.deleteAll(notifyChange, runnable)
    }

    private fun doInsert(entity: FileShareEntity, notifyChange: Boolean): Boolean {

        return put(entity, "shares.doInsert", notifyChange)
    }

    override fun insert(entity: FileShareEntity?, from: String, notifyChange: Boolean): Boolean {

        // A null entity is not stored and the result is false.
        entity?.let { return doInsert(it, notifyChange) }

        return false
    }

    override fun getBlockedEnvironments(): List<String> {

        return listOf("default")
    }

    /**
     * Answers from the message index, which is only as current as the last onChange or
     * processItems call.
     */
    fun getByMessageId(messageId: Long): FileShareEntity? {

        return wrapper().get(messageId)
    }

    override fun getEntityName(): String {

        return FileShares::class.java.simpleName
    }

    override fun instantiate(from: LinkedTreeMap<String, Any>): FileShareEntity {

        return FileShareEntity(from)
    }

    override fun manager(): DataManagement<*> {

        return SekurDataManager.obtain()
    }

    private fun wrapper(): MapWrapper<FileShareEntity> {

        return MapWrapper(this, environment, messagesMap)
    }

    /**
     * Synchronized so that two rebuilds cannot interleave their clear and refill of the index.
     * Entities that are null or have a null message ID are left out of the index.
     */
    @Synchronized
    override fun onChange(notifyChange: Boolean, action: String): Boolean {

        messagesMap.clear()

        for (e in dataMap.values) {

            e?.let { entity ->

                entity.getMessageId()?.let { messageId ->

                    wrapper().put("put", messageId, entity)
                }
            }
        }

        return super.onChange(notifyChange, action)
    }

    /**
     * An empty list still goes to the superclass, but onChange is not called for it. Message ID 0
     * is treated as missing and only logged.
     */
    override fun processItems(newItems: List<FileShareEntity>, notifyChange: Boolean, tag: String) {

        super.processItems(newItems, false, tag)

        if (newItems.isNotEmpty()) {

            val updateTag = "${getEntityName()}.processItems.${newItems.hashCode()}"

            onChangeStart(updateTag)

            for (entity in newItems as MutableList<FileShareEntity?>) {

                entity?.let {

                    val messageId = entity.getMessageId()

                    if (messageId != null && messageId != 0L) {

                        wrapper().put("processItems", messageId, entity)

                    } else {

                        Console.warning("$tag File share with id %d has invalid message id: %d", entity.getId(), entity.getMessageId())
                    }
                }
            }

            onChange(notifyChange, updateTag)
        }
    }

    /**
     * Forces an index rebuild from dataMap and a change callback without altering any data.
     */
    override fun refresh(notifyChange: Boolean): Boolean {

        val updateTag = "${getEntityName()}.refresh"

        onChangeStart(updateTag)

        return onChange(notifyChange, updateTag)
    }
}
