/*
 * Wraps one concurrent map of long keys to values, logging removals and clears with an owner tag,
 * and puts when DEBUG is on. Reads either hit the live map or return snapshot copies that later
 * writes do not touch.
 */
package com.dalrovia.commons.data.wrapper.map

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.dalrovia.commons.logging.Console
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class MapWrapper<T>(from: Any,
                    environment: String,
                    @SerializedName("dataMap") @JsonProperty("dataMap")
                    private var dataMap: ConcurrentHashMap<Long, T>
) {

    companion object {

        val DEBUG = AtomicBoolean()
    }

    /**
     * Works because dataMap, a constructor property, is assigned before this initializer runs; the
     * hash is fixed at construction.
     */
    private val tag = "${from::class.simpleName} :: ${from.hashCode()} :: $environment :: " +
            "Data map hash = ${getHashCode()} ::"

    fun clear(from: String) {

        Console.warning("$tag doClear() from '$from'")

        dataMap.clear()
    }

    fun get(id: Long): T? = dataMap[id]

    fun getDataCopy(): ConcurrentHashMap<Long, T> {

        val result = ConcurrentHashMap<Long, T>()
        // Shallow copy: the value objects are shared with the live map.
        result.putAll(dataMap)

        return result
    }

    fun getHashCode(): Int {

        return dataMap.hashCode()
    }

    fun getSize(): Int {

        return dataMap.size
    }

    fun put(from: String, key: Long, value: T) {

        if (DEBUG.get()) {

            Console.log("$tag put(key=$key) from '$from'")
        }

        // ConcurrentHashMap rejects null values, so a null T throws here; an existing key is
        // overwritten.
        dataMap[key] = value
    }

    fun remove(from: String, id: Long) {

        Console.warning("$tag remove(id=$id) from '$from'")

        dataMap.remove(id)
    }

    /**
     * Copies the keys at call time.
     */
    fun toKeysList() = CopyOnWriteArrayList<Long>().apply {

        addAll(dataMap.keys)
    }

    fun toList() = CopyOnWriteArrayList<T>().apply {

        addAll(dataMap.values)
    }
}
