/*
 * Turns incoming SIP notifications into local entities. A text notification becomes one unread,
 * not-sending MessageEntity. A file-share notification becomes a MessageEntity paired with a
 * FileShareEntity built from the notification's JSON descriptor. Both paths stamp the current time
 * as the creation date and copy the account, chat, message id and sender from the notification.
 */
package ch.dalnelin.privatalk.sip.handler

import ch.dalnelin.privatalk.commons.data.FileShareDescriptor
import ch.dalnelin.privatalk.commons.data.FileShareEntity
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.sip.data.FileShareNotification
import ch.dalnelin.privatalk.commons.sip.data.MessageNotification
import com.google.gson.Gson
import com.dalrovia.commons.extensions.recordException
import java.util.Date

object MessageNotificationConverter {

    fun convert(
        notification: MessageNotification
    ): MessageEntity {

        return MessageEntity().apply {

            accountId = notification.accountId
            contactAccountId = notification.accountId

            // A notification without a chat id is stored under chat 0.
            chatId = notification.chatId ?: 0

            dateCreated = Date()
            deleted = 0
            setFailed(false)
            setAborted(false)
            setIsFileShare(false)
            setIsRead(false)
            // The entity id is assigned only when the notification carries a message id, otherwise
            // MessageEntity keeps its default.
            notification.messageId?.let { this.id = it.toLong() }
            senderName = notification.sip
            setText(notification.text)
            dateRead = null
            setRead(false)
            setSending(false)
        }
    }

    fun convert(
        notification: FileShareNotification
    ): Pair<MessageEntity, FileShareEntity>? {

        val msg = MessageEntity().apply {

            accountId = notification.accountId
            contactAccountId = notification.accountId

            chatId = notification.chatId ?: 0
        }

        // Unparsable JSON yields no pair; the conversion returns null.
        val descriptor = try {

            // Gson returns null rather than throwing for null input, which is why the descriptor
            // fields below are read null-safely and size falls back to 0.
            Gson().fromJson(notification.fileShareJson, FileShareDescriptor::class.java)

        } catch (e: Throwable) {

            e.recordException()

            return null
        }

        val file = FileShareEntity().apply {

            filename = descriptor?.filename
            fileShareId = descriptor?.fileShareId
            key = descriptor?.key
            mimeType = descriptor?.mimeType
            size = descriptor?.size ?: 0
            // The file entity is linked to its message through the same notification message id
            // that becomes the message's id below.
            setMessageId(notification.messageId)
        }

        msg.apply {

            dateCreated = Date()
            deleted = 0
            setFailed(false)
            setAborted(false)
            setIsFileShare(true)
            setRead(false)
            dateRead = null
            notification.messageId?.let { this.id = it.toLong() }
            senderName = notification.sip
            // The message text is the file name.
            setText(file.filename)
            setRead(false)
            setSending(false)
        }

        return Pair(msg, file)
    }
}
