/*
 * Receives the result of loading a chat's messages and hands control back to ChatListFragment,
 * which opens the message list on success or handles the failure after the error is recorded.
 */
package ch.dalnelin.privatalk.fragment

import ch.dalnelin.privatalk.commons.data.MessageEntity
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain

class OpenMessagesListCallback(

    val delay: Long,
    val openAction: () -> Unit,
    val fragment: ChatListFragment,
    val id: Long,
    val details: Boolean

) : OnObtain<List<MessageEntity>?> {

    override fun onCompleted(data: List<MessageEntity>?) {

        // Any positive delay becomes a fixed 2500 ms: delay 1 or 10000 both give 2500, while 0 or
        // negative gives 0.
        val millis = if (delay > 0) 2500L else 0L

        Console.log("Starting message list activity :: LOADED :: Size=${data?.size ?: 0}, Delay=$millis")

        ChatListFragment.openMessagesList(fragment, openAction, id, details, millis)
    }

    override fun onFailure(error: Throwable) {

        error.recordException()

        ChatListFragment.openMessagesListFail(fragment)
    }
}
