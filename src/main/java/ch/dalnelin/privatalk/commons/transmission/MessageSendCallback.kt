/*
 * Completes a text send for a waiting thread. It stores the send result in the shared flag and
 * scans the chat's stored messages for entries whose ID is null or not positive. For each such
 * entry whose text equals the sent text, it asks for removal, and then it releases the latch. On
 * failure it only releases the latch.
 */
package ch.dalnelin.privatalk.commons.transmission

import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager

import com.dalrovia.commons.extensions.CountDownLatch
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain

import java.util.concurrent.atomic.AtomicBoolean

class MessageSendCallback(

    private val success: AtomicBoolean,

    private val cId: Long,

    private val latch: CountDownLatch,

    private val tag: String,

    private val message: String?

) : OnObtain<Boolean> {

    override fun onCompleted(data: Boolean) {

        success.set(data)

        val msgManager = MessagesManager.obtain(cId)
        val messages = msgManager.obtain()

        // Entries with a positive ID are skipped; text matching can select several leftover copies
        // of the same text.
        messages?.all?.forEach { message ->

            if (message?.id == null) {

                Console.warning("$tag NULL ID for: '${message?.getText()}'")

                if (message?.getText() == this.message) {

                    removeMessage(tag, message)
                }

            } else if (message.id?.let { it <= 0 } == true) {

                Console.warning("$tag NEGATIVE ID for: '${message.getText()}'")

                if (message.getText() == this.message) {

                    removeMessage(tag, message)
                }
            }
        }

        // Released after the scan, so the waiter resumes only once cleanup has been requested.
        latch.countDown()
    }

    override fun onFailure(error: Throwable) {

        latch.countDown()
    }

    private fun removeMessage(tag: String, message: MessageEntity?) {

        Console.warning("$tag REMOVING :: '${message?.getText()}'")

        // Nothing is deleted unless an ID is present; the chat ID and message ID go to the data
        // manager.
        message?.id?.let { messageId ->

            SekurDataManager.obtain().deleteMessage(

                message.chatId,

                messageId,

                true
            )
        }
    }
}
