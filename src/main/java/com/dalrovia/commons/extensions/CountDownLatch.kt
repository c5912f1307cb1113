/*
 * Adapts the JDK latch to the CountDown interface. await behaves like the JDK one and also logs
 * the reason and the remaining count when it times out.
 */
package com.dalrovia.commons.extensions

import com.dalrovia.commons.atomic.CountDown
import com.dalrovia.commons.logging.Console

import java.util.concurrent.TimeUnit

/**
 * java.util.concurrent.CountDownLatch that names its reason in the log when a wait expires.
 */
class CountDownLatch(count: Int, private val reason: String) : CountDown {

    companion object {

        /**
         * Lets Java call CountDownLatch.instantiate directly, without going through Companion.
         */
        @JvmStatic
        fun instantiate(count: Int, reason: String) = CountDownLatch(count, reason)
    }

    private val latch = java.util.concurrent.CountDownLatch(count)

    override fun countDown() = latch.countDown()

    @Throws(InterruptedException::class)
    override fun await(timeout: Long, unit: TimeUnit): Boolean {

        val done = latch.await(timeout, unit)

        if (!done) {

            Console.warning("Countdown latch :: %s :: latch expired, count = %d", reason, latch.count)
        }

        return done
    }
}
