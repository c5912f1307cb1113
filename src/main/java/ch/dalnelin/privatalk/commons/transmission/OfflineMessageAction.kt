/*
 * Handles the offline case of a send only by logging the tag and "Offline"; it takes no other
 * action.
 */
package ch.dalnelin.privatalk.commons.transmission

import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.message.MessageSendingOfflineAction

import com.dalrovia.commons.logging.Console

class OfflineMessageAction(private val tag: String) : MessageSendingOfflineAction {

    override fun onOffline(chatId: Long, message: MessageEntity) {

        Console.log("$tag Offline")
    }
}
