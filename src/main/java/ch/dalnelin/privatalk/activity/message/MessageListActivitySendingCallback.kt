/*
 * On a non-null result it calls activity.onMessages. On failure it logs the error and shows the
 * message_failed_to_send string.
 */
package ch.dalnelin.privatalk.activity.message

import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.commons.data.MessageEntity
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain

class MessageListActivitySendingCallback(private val activity: MessageListActivity) :
    OnObtain<MessageEntity> {

    override fun onCompleted(data: MessageEntity?) {

        // A null result does nothing: it is treated as neither success nor failure.
        data?.let {

            activity.onMessages()
        }
    }

    override fun onFailure(error: Throwable) {

        Console.error(error)

        activity.showError(R.string.message_failed_to_send)
    }
}
