/*
 * Keeps a two-level concurrent map: an outer key (the chat id in deleteBy) points to an inner map
 * of entity ids to values, and deletions and clears are logged with a tag naming the owner and
 * environment. Inner maps enter the outer map only through putMap. For unknown ids getMap returns
 * a detached empty map, so callers must putMap first or their writes are not kept.
 */
package com.dalrovia.commons.data.wrapper.map

import com.dalrovia.commons.logging.Console
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class DoubleMapWrapper<T>(from: Any,
                          environment: String,
                          private val map: ConcurrentHashMap<Long, ConcurrentHashMap<Long, T>>
) {

    companion object {

        /**
         * Shared by every instance; when true, successful removals, lookups and puts are also
         * logged.
         */
        val DEBUG = AtomicBoolean()
    }

    /**
     * Built once at construction, so the map hash in the tag is the value at that moment and does
     * not follow later changes.
     */
    private val tag = "${from::class.simpleName} :: ${from.hashCode()} :: $environment :: " +
            "Map hash = ${map.hashCode()} ::"

    fun deleteBy(chatId: Long, entityId: Long) {

        Console.warning("$tag deleteBy(): Chat id = %d, Entity Id = %d", chatId, entityId)

        // For an unknown chat id this is a fresh empty map, so removal yields null and only the
        // error is logged.
        val map = getMap(chatId)
        val removed = map.remove(entityId)

        if (removed != null) {

            if (DEBUG.get()) {

                Console.log("$tag Removed contact from the Map: %s -> %s", chatId, entityId)
            }
        } else {

            Console.error("Could not remove contact from the Map: %s -> %s", chatId, entityId)
        }
    }

    fun deleteById(key: Long) {

        Console.warning("$tag deleteById(): %d", key)

        // Drops the whole inner map for this key, not a single entity.
        map.remove(key)
    }

    fun doClear(from: String) {

        Console.warning("$tag doClear() from '$from'")

        map.clear()
    }

    fun getHashCode() = map.hashCode()

    /**
     * Live key view: removing a key from it removes that inner map from the outer map.
     */
    fun getKeys(): MutableSet<Long> = map.keys

    fun getMap(id: Long): ConcurrentHashMap<Long, T> {

        var result = map[id]
        // For a missing id result is null, and Kotlin's nullable hashCode puts 0 in the tag.
        val tag = "$tag getMap(id=$id, mapHash=${result.hashCode()}') ::"

        if (result == null) {

            Console.debug("$tag Instantiate map")

            // The new map is returned without being stored in the outer map
            val newMap = ConcurrentHashMap<Long, T>()
            result = newMap
        } else {

            if (DEBUG.get()) {

                Console.log("$tag Size = ${result.size}")
            }
        }

        return result
    }

    fun getSize() = map.size

    fun putMap(id: Long, data: ConcurrentHashMap<Long, T>?): ConcurrentHashMap<Long, T> {

        var tag = "$tag putMap(id=$id, mapHash=${map.hashCode()}') ::"
        var result = data

        if (result == null) {

            val newMap = ConcurrentHashMap<Long, T>()
            result = newMap
        }

        // Replaces any inner map already under id; the returned instance is the stored one, so
        // later writes to it show through getMap.
        map[id] = result

        if (DEBUG.get()) {

            Console.log("$tag New map size = ${result.size}")
        }

        return result
    }
}
