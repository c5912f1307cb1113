/*
 * Hands the result of an asynchronous URI share back to a thread blocked on the latch, which then
 * reads the shared flag.
 */
package ch.dalnelin.privatalk.commons.transmission

import ch.dalnelin.privatalk.commons.data.MessageEntity

import com.dalrovia.commons.extensions.CountDownLatch
import com.dalrovia.commons.obtain.OnObtain

import java.util.concurrent.atomic.AtomicBoolean

class FileShareUriCallback(

    private val success: AtomicBoolean,

    private val latch: CountDownLatch

) : OnObtain<MessageEntity> {

    override fun onCompleted(data: MessageEntity) {

        // Set before the count-down so the woken waiter sees the success.
        success.set(true)

        latch.countDown()
    }

    override fun onFailure(error: Throwable) {

        // Releasing the latch here keeps the waiter from blocking until its timeout.
        latch.countDown()
    }
}
