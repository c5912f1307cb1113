/*
 * Waits on messaging events to get a chat entity and ignores all other events. It shares a chat
 * reference and a latch with whoever creates it. When a chat is created and none is held yet, it
 * requests the chat's details. The received details are stored in the shared reference. Details
 * arriving, or an error during creation or the details request, counts the latch down once, so a
 * waiter resumes after any of these outcomes.
 */
package ch.dalnelin.privatalk.activity.message

import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.Region
import ch.dalnelin.privatalk.commons.message.Messaging
import ch.dalnelin.privatalk.commons.message.MessagingCallback
import com.dalrovia.commons.extensions.CountDownLatch
import com.dalrovia.commons.logging.Console
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * The chat reference is written by onChatDetailsReceived, and the latch is released by the detail
 * and error callbacks.
 */
class MessageListActivitySaveDraftCallback(

    private val tag: String,
    private val activity: MessageListActivity,
    private val chat: Ref.ObjectRef<ChatEntity?>,
    private val latch: CountDownLatch,

    ) : MessagingCallback {

    /**
     * Download, upload, message and region or chat list events play no part in this flow and are
     * left empty.
     */
    override fun onDownloadFailed(messageId: Long) {

    }

    override fun onDownloadStarted(messageId: Long) {

    }

    override fun onDownloadCompleted(messageId: Long) {

    }

    override fun onDownloadProgress(entity: MessageEntity?, progress: Long) {

    }

    /**
     * Logs the message and stack trace, or a plain line when error is null, then releases the
     * latch so the waiter does not stay blocked.
     */
    override fun onCreateChatError(error: Throwable?) {

        error?.let {

            Console.error("$tag Creating chat failed :: ERROR: ${it.message}")
            Console.error(it)
        }

        if (error == null) Console.error("$tag Creating chat failed")

        latch.countDown()
    }

    override fun onChatCreated(chatId: Long?, pendingChatId: UUID?, text: String?) {

        Console.log("$tag Chat has been created :: Pending Id = $pendingChatId, Chat Id = $chatId")

        // Details are requested only while no chat is held. No countdown happens here, so with a
        // null chatId or a chat already set, this method does not release the latch.
        if (chat.element == null) {

            chatId?.let {

                Messaging.getChatDetails(it)
            }
        }
    }

    override fun onMessageSent(message: MessageEntity?) {

    }

    override fun onMessageDeleted(success: Boolean) {

    }

    override fun onMessageFailed(message: MessageEntity?) {

    }

    override fun onMessageMarked(message: MessageEntity?, fromDownload: Boolean) {

    }

    override fun onMessageCreated(message: MessageEntity?) {

    }

    override fun onMessageDeletionFailed(exception: Exception?) {

    }

    override fun onUploadStarted(entity: MessageEntity?) {

    }

    override fun onUploadFailed(entity: MessageEntity?, progress: Long) {

    }

    override fun onUploadSent(entity: MessageEntity?) {

    }

    override fun onUploadProgress(message: MessageEntity?, progress: Long) {

    }

    override fun onRegionsListError(error: Throwable?) {

    }

    override fun onChatListError(error: Throwable?) {

    }

    /**
     * Same handling as a creation error: log, then release the latch.
     */
    override fun onChatDetailsError(error: Throwable?) {

        error?.let {

            Console.error("$tag Obtaining chat details failed :: ERROR: ${it.message}")
            Console.error(it)
        }

        if (error == null) Console.error("$tag Obtaining chat details failed")

        latch.countDown()
    }

    override fun onRegionsListReceived(regions: List<Region>?) {

    }

    override fun onChatListReceived(chats: List<ChatEntity>?) {

    }

    override fun onChatDetailsReceived(chat: ChatEntity?) {

        Console.log("$tag Chat details have been received :: Pending Id = ${activity.pendingId}, Chat Id = ${this.chat.element?.id ?: 0}")

        // The received chat, possibly null, is stored before the countdown, so it is in place when
        // waiters resume.
        this.chat.element = chat

        latch.countDown()
    }
}
