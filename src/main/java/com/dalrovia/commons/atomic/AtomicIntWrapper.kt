/*
 * Wraps a shared AtomicInteger so that each read or change is logged through Console, tagged with
 * the context and the identity hashes of the wrapper and the integer.
 */
package com.dalrovia.commons.atomic

import com.dalrovia.commons.logging.Console
import java.util.concurrent.atomic.AtomicInteger

class AtomicIntWrapper(context: String, private val atomicInt: AtomicInteger) {

    /**
     * Both hash codes go in the tag so that wrappers and integers sharing one context can be told
     * apart in the log.
     */
    private val tag = "$context :: ${AtomicIntWrapper::class.simpleName} :: ${this.hashCode()} " +
            ":: ${atomicInt.hashCode()} ::"

    fun decrementAndGet(): Int {

        val result = atomicInt.decrementAndGet()

        Console.log("$tag Decremented to: $result")

        return result
    }

    fun get(): Int {

        val result = atomicInt.get()

        Console.log("$tag Value of: $result")

        return result
    }

    fun incrementAndGet(): Int {

        val result = atomicInt.incrementAndGet()

        Console.log("$tag Incremented to: $result")

        return result
    }

    fun set(value: Int): Int {

        atomicInt.set(value)

        // Reads back through get, so each set logs a Value of line before its Set to line.
        val result = get()

        Console.log("$tag Set to: $result")

        return result
    }
}
