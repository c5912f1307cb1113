package com.dalrovia.commons.creation.instantiation

/**
 * Base for companions that hold one instance per identifier; instantiate keeps and reuses them.
 */
abstract class MultiInstanceParametrized<T> {

    abstract fun instantiate(vararg params: Any): T

    @Throws(InstantiationException::class)
    fun obtain(identifier: Long): T {

        try {

            return instantiate(identifier)

        } catch (e: Exception) {

            throw InstantiationException("${this::class.java.name}: ${e.message}").apply { initCause(e) }
        }
    }
}
