package com.dalrovia.commons.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.logging.Console
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer

import java.util.concurrent.ConcurrentHashMap

/**
 * Persistent key-value store in the app's SharedPreferences. Values are kept as their class name
 * and Gson JSON, and cached in memory once read or written.
 */
object Storage {

    private const val PREFERENCES = "dalrovia.storage"
    private const val SEPARATOR = '\n'

    private val cache = ConcurrentHashMap<String, Any>()

    val gson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(Uri::class.java, JsonSerializer<Uri> { uri, _, _ ->

            JsonPrimitive(uri.toString())
        })
        .registerTypeHierarchyAdapter(Uri::class.java, JsonDeserializer { json, _, _ ->

            Uri.parse(json.asString)
        })
        .create()

    private val preferences: SharedPreferences by lazy {

        BaseApplication.takeContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * The stored value, or def when nothing is stored or the stored value is of another type.
     */
    fun <T> get(key: String, def: T, from: String): T {

        val value = read(key, from) ?: return def

        val expected = (def as Any?)?.javaClass

        if (expected != null && !expected.isInstance(value)) {

            Console.warning("Storage :: get(key='$key', from='$from') :: Type mismatch")

            return def
        }

        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    fun get(key: String, def: Any?): Any? = read(key, "get") ?: def

    /**
     * A null value deletes the key. Returns false when the value cannot be stored.
     */
    fun put(key: String, value: Any?): Boolean {

        if (value == null) {

            return delete(key)
        }

        return try {

            val json = gson.toJson(value)

            cache[key] = value
            preferences.edit().putString(key, value.javaClass.name + SEPARATOR + json).apply()

            true

        } catch (t: Throwable) {

            Console.error("Storage :: put(key='$key') :: FAILED", t)

            false
        }
    }

    fun delete(key: String): Boolean {

        cache.remove(key)
        preferences.edit().remove(key).apply()

        return true
    }

    /**
     * How many times everything was deleted, so holders of stored data can tell it was wiped.
     */
    @Volatile
    var wipes = 0
        private set

    fun deleteAll(): Boolean {

        cache.clear()
        preferences.edit().clear().apply()
        wipes++

        return true
    }

    private fun read(key: String, from: String): Any? {

        cache[key]?.let { return it }

        val raw = preferences.getString(key, null) ?: return null

        return try {

            val split = raw.indexOf(SEPARATOR)
            val value = gson.fromJson(raw.substring(split + 1), Class.forName(raw.substring(0, split)))

            value?.let { cache[key] = it }

            value

        } catch (t: Throwable) {

            Console.error("Storage :: read(key='$key', from='$from') :: FAILED", t)

            null
        }
    }
}
