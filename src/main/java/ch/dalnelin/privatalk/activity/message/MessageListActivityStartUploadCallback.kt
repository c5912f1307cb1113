/*
 * Its success calls activity.onMessages, and its failure logs and shows message_failed_to_send.
 * Unlike the sending callback, its data is non-null, so there is no null check.
 */
package ch.dalnelin.privatalk.activity.message

import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.commons.data.MessageEntity
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain

class MessageListActivityStartUploadCallback(private val activity: MessageListActivity) :
    OnObtain<MessageEntity> {

    override fun onCompleted(data: MessageEntity) {

        activity.onMessages()
    }

    override fun onFailure(error: Throwable) {

        Console.error(error)

        activity.showError(R.string.message_failed_to_send)
    }
}
