/*
 * Turns an asynchronous send result into state a waiting thread can read: the outcome goes into
 * the shared AtomicBoolean, and then the shared latch is counted down.
 */
package ch.dalnelin.privatalk.commons.message;

import androidx.annotation.NonNull;

import com.dalrovia.commons.extensions.CountDownLatch;
import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import java.util.concurrent.atomic.AtomicBoolean;

class SendCompletionCallback implements OnObtain<Boolean> {

    final MessagingHost host;
    final AtomicBoolean success;
    final CountDownLatch latch;

    SendCompletionCallback(MessagingHost messagingHost, AtomicBoolean success, CountDownLatch latch) {

        this.host = messagingHost;
        this.success = success;
        this.latch = latch;
    }

    @Override
    public void onCompleted(Boolean successfullyDelivered) {

        Console.log("Message sending completed: %s", successfullyDelivered);

        // The flag is set before countDown, so it already holds the outcome when the latch
        // releases; onFailure stores false in the same order.
        this.success.set(successfullyDelivered);
        this.latch.countDown();
    }

    @Override
    public void onFailure(@NonNull Throwable error) {

        Console.error("Message sending failed: %s", error.getMessage());

        this.success.set(false);
        this.latch.countDown();
    }
}
