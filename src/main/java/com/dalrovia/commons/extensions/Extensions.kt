package com.dalrovia.commons.extensions

import android.app.Activity
import android.content.Context
import android.os.Looper

import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

val DEBUG_SYNC = AtomicBoolean()

private const val YIELD_INTERVAL_MILLIS = 50L

/**
 * Logs the throwable and hands it to Crashlytics; never throws, so it is safe in catch blocks.
 */
fun recordException(throwable: Throwable) {

    Console.error(throwable)

    try {

        FirebaseCrashlytics.getInstance().recordException(throwable)

    } catch (e: Throwable) {

        Console.warning("Crashlytics unavailable: %s", e.message)
    }
}

@JvmName("recordThrowable")
fun Throwable.recordException() = recordException(this)

/**
 * The format takes the throwable's message as its one argument.
 */
fun Throwable.log(format: String) = Console.error(format, message)

/**
 * Runs on Executor.MAIN; a throwable from the block is recorded.
 */
fun exec(what: () -> Unit) = exec({ recordException(it) }, what)

/**
 * Runs success on Executor.MAIN; a throwable from it goes to failure.
 */
fun exec(failure: (Throwable) -> Unit, success: () -> Unit) = Executor.MAIN.execute(guarded(failure, success))

/**
 * Like exec(what), started after delay milliseconds.
 */
fun exec(delay: Long, what: () -> Unit) = Executor.MAIN.execute(guarded({ recordException(it) }, what), delay)

private fun guarded(failure: (Throwable) -> Unit, success: () -> Unit) = Runnable {

    try {

        success()

    } catch (t: Throwable) {

        try {

            failure(t)

        } catch (e: Throwable) {

            recordException(e)
        }
    }
}

fun isOnMainThread() = Looper.myLooper() == Looper.getMainLooper()

fun Activity.onUI(what: () -> Unit) = runOnUiThread(what)

fun onUI(context: Context, what: () -> Unit) {

    if (context is Activity) {

        context.onUI(what)

    } else {

        onUiThread(what)
    }
}

/**
 * Runs at once when already on the main thread, else posts to it.
 */
fun onUiThread(what: () -> Unit) {

    if (isOnMainThread()) {

        what()

    } else {

        Executor.UI.execute(what)
    }
}

/**
 * Always posts to the main thread, also when called from it.
 */
fun ui(what: () -> Unit) = Executor.UI.execute(what)

/**
 * Blocks the calling thread while the condition holds; never call it on the main thread.
 */
fun yieldWhile(condition: () -> Boolean) {

    while (condition()) {

        Thread.sleep(YIELD_INTERVAL_MILLIS)
    }
}

/**
 * Blocks until initialize's callback answers. A failure is rethrown; no answer within the timeout
 * throws TimeoutException.
 */
@Throws(TimeoutException::class)
fun <T> sync(

    context: String,
    from: String = "",
    timeoutSeconds: Long = 60,
    initialize: (OnObtain<T>) -> Unit

): T? {

    val tag = "Sync :: $context :: From='$from' ::"
    val latch = CountDownLatch(1, tag)
    val result = AtomicReference<T?>()
    val failure = AtomicReference<Throwable?>()

    if (DEBUG_SYNC.get()) {

        Console.log("$tag START")
    }

    initialize(object : OnObtain<T> {

        override fun onCompleted(data: T) {

            result.set(data)
            latch.countDown()
        }

        override fun onFailure(error: Throwable) {

            failure.set(error)
            latch.countDown()
        }
    })

    if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {

        throw TimeoutException("$tag latch expired after $timeoutSeconds seconds")
    }

    failure.get()?.let { throw it }

    if (DEBUG_SYNC.get()) {

        Console.log("$tag END")
    }

    return result.get()
}

fun isEmpty(what: CharSequence?) = what.isNullOrEmpty()

fun isNotEmpty(what: CharSequence?) = !isEmpty(what)

/**
 * Packs every item into what the block makes of it, keeping the order.
 */
fun <T, R> List<T>.prepack(what: (T) -> R): List<R> = map(what)

fun <T> T.wrapToList(): List<T> = listOf(this)

/**
 * Always positive.
 */
fun randomInteger() = Random.nextInt(1, Int.MAX_VALUE)
