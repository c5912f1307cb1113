/*
 * Holds a String in an AtomicReference so that threads can read it, replace it or swap it
 * conditionally.
 */
package com.dalrovia.commons.atomic

import java.util.concurrent.atomic.AtomicReference

class AtomicString(initialValue: String) {

    private val atomicReference = AtomicReference(initialValue)

    /**
     * AtomicReference compares by identity, not equals, so expect must be the very instance now
     * held.
     */
    fun compareAndSet(expect: String, update: String): Boolean =

        atomicReference.compareAndSet(expect, update)

    fun get(): String = atomicReference.get()

    fun set(newValue: String) {

        atomicReference.set(newValue)
    }
}
