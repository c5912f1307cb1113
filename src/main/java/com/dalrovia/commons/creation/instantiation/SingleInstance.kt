package com.dalrovia.commons.creation.instantiation

/**
 * Base for companions that hold the one instance of their class, made on first obtain().
 */
abstract class SingleInstance<T> {

    @Volatile
    private var instance: T? = null

    abstract fun instantiate(vararg params: Any): T

    @Throws(InstantiationException::class)
    fun obtain(): T {

        instance?.let { return it }

        synchronized(this) {

            instance?.let { return it }

            val created = try {

                instantiate()

            } catch (e: Exception) {

                throw InstantiationException("${this::class.java.name}: ${e.message}").apply { initCause(e) }
            }

            instance = created

            return created
        }
    }
}
