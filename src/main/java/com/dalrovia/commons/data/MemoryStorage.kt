/*
 * Keeps values in a concurrent map for the life of the process. The typed get casts without
 * checking and returns the default when the key is missing.
 */
package com.dalrovia.commons.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-lifetime key-value store; nothing is persisted.
 */
object MemoryStorage {

    private val values = ConcurrentHashMap<String, Any>()

    fun get(key: String): Any? = values[key]

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, def: T): T = (values[key] as T?) ?: def

    /**
     * Null removes the key, since ConcurrentHashMap accepts no null values.
     */
    fun put(key: String, value: Any?) {

        if (value == null) {

            values.remove(key)

        } else {

            values[key] = value
        }
    }
}
