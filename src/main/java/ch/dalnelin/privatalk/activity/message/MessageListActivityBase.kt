/*
 * Base activity for a chat's message list that holds the shared view, repository, receiver and
 * dialog state and hands display work to abstract hooks in subclasses. Message sets pass through
 * sortFilter, which either skips typing and sync style operations or calls sort, which removes
 * deleted messages from the live set under its lock and refuses any result that would empty a
 * non-empty list. URL broadcasts, retry requests and alias results arrive through receiver and
 * callback objects that pass work to those hooks, to background exec blocks or to the UI thread.
 * Error dialogs go through showError, showDialog and negative, which share the inherited dialog
 * field.
 */
package ch.dalnelin.privatalk.activity.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView

import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.activity.SekurActivity
import ch.dalnelin.privatalk.activity.dialog.ChatAliasDialog
import ch.dalnelin.privatalk.activity.dialog.ChatAliasDialogCallback
import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.FileShareEntity
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.contact.Contact
import ch.dalnelin.privatalk.commons.feature.chat.ChatsRepository
import ch.dalnelin.privatalk.commons.feature.chat.impl.DeleteChatsBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.FileShareBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageDeleteBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageReadBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.RemoveFromChatBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.messaging.impl.MessageComposingBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.contact.ContactsRepository
import ch.dalnelin.privatalk.commons.feature.login.UserRepository
import ch.dalnelin.privatalk.commons.message.AlreadySendingMessageException
import ch.dalnelin.privatalk.commons.message.Messaging
import ch.dalnelin.privatalk.commons.sip.core.sip.SIPManager
import ch.dalnelin.privatalk.commons.util.Const
import ch.dalnelin.privatalk.feature.chat.MessageListAdapter
import ch.dalnelin.privatalk.feature.chat.MessageRetryCallback

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dalrovia.commons.execution.TaskExecutor
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUI
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.filtering.FilterAsync
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.Obtain
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.ui.CollectionView

import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Implements the callbacks of seven broadcast receivers; every receiver field below starts as
 * null, as do the views, dialogs and repositories.
 */
abstract class MessageListActivityBase : SekurActivity(), MessageBroadcastReceiver.Callbacks,
    FileShareBroadcastReceiver.Callbacks, MessageReadBroadcastReceiver.Callbacks,
    DeleteChatsBroadcastReceiver.Callbacks, MessageDeleteBroadcastReceiver.Callbacks,
    RemoveFromChatBroadcastReceiver.Callbacks,
    MessageComposingBroadcastReceiver.Callbacks {

    protected var passedText: String? = null

    protected var queueList: RecyclerView? = null
    protected var passedFile: File? = null
    protected var replyLayout: LinearLayout? = null
    protected var messageText: EditText? = null
    internal var listView: CollectionView? = null
    protected var noMessagesTextView: TextView? = null
    protected var typingIndicatorTextView: TextView? = null
    protected var messageReadBroadcastReceiver: MessageReadBroadcastReceiver? = null
    protected var deleteChatsBroadcastReceiver: DeleteChatsBroadcastReceiver? = null

    protected var progress = false

    protected var showDetails = false

    protected var search: SearchView? = null
    protected var menu: Menu? = null
    protected var chat: ChatEntity? = null
    protected var messageListAdapter: MessageListAdapter? = null
    protected var optionsDialog: MessageOptionsDialog? = null
    protected var attachFileDialog: AttachFileDialog? = null
    protected var aliasDialog: ChatAliasDialog? = null
    protected var contactsRepository: ContactsRepository? = null
    protected var chatsRepository: ChatsRepository? = null
    protected var fileShareBroadcastReceiver: FileShareBroadcastReceiver? = null
    protected var messageBroadcastReceiver: MessageBroadcastReceiver? = null
    protected var messageComposingBroadcastReceiver: MessageComposingBroadcastReceiver? = null
    protected var messageDeleteBroadcastReceiver: MessageDeleteBroadcastReceiver? = null
    protected var removeFromChatBroadcastReceiver: RemoveFromChatBroadcastReceiver? = null
    protected var userRepository: UserRepository? = null
    protected var sendMessageButton: ImageButton? = null
    internal var scrollButton: FloatingActionButton? = null
    protected var sipManager: SIPManager? = null
    protected var initializedUi = false
    internal var scrollDistance = 0
    protected var lastLoadMoreTime: Long = 0
    protected var queueListView: View? = null
    protected var pendingContacts: String? = null
    internal var pendingId: String? = null
    protected var abortUploadDialog: AbortUploadDialog? = null
    protected var queryString: String = ""

    internal val scrollOffset = 25f
    /**
     * Chat id and load flags are atomics, so background exec blocks and the UI thread read and
     * update a single shared value.
     */
    protected val chatId = AtomicLong()
    protected val typingTime = 3000L
    protected val loaded = AtomicBoolean()
    protected val loading = AtomicInteger()
    protected val queuedAdapter = QueuedAdapter()
    protected val lastTypingNotification = AtomicLong()
    /**
     * Starts at 0 before any message is chosen for quoting.
     */
    protected val quoteMessageID = AtomicLong(0L)
    protected val scheduledSendingTag = "Scheduled sending ::"
    protected val sequentialExecutor: ThreadPoolExecutor = TaskExecutor.instantiate(1)
    protected val composingContacts: MutableSet<Contact> = HashSet()

    /**
     * Subclass hooks: retryCallback calls markMessageFailed, showBusySendingDialog(entity,
     * shareEntity) and showErrorSendingMessage(entity); chatAliasDialogCallback calls applyTitle;
     * urlReceiver calls showUrlDialog.
     */
    protected abstract fun markMessageFailed(entity: MessageEntity)

    protected abstract fun applyTitle(title: String)

    protected abstract fun refreshMessages(query: String)

    protected abstract fun showErrorSendingMessage()

    protected abstract fun showBusySendingDialog(entity: MessageEntity, shareEntity: FileShareEntity)

    protected abstract fun showErrorSendingMessage(entity: MessageEntity)

    protected abstract fun showUrlDialog(intent: Intent)

    protected abstract fun showBusySendingDialog(text: String)

    /**
     * Reads queryString on each obtain call, so a later change to the query is seen without
     * replacing this object; it yields an empty string until a query is set.
     */
    protected val getQuery = object : Obtain<String> {

        override fun obtain() = queryString
    }

    /**
     * The operation name in from decides whether sorting runs; the result is reported through
     * callback, never returned.
     */
    protected val sortFilter = object : FilterAsync<MessageEntity> {

        override fun filter(
            from: String, what: CopyOnWriteArraySet<MessageEntity>, callback: OnObtain<Boolean>
        ) = exec({

            // The first exec block handles errors thrown by the work block: it records them and
            // reports false, the same as a skipped sort.
            recordException(it)
            callback.onCompleted(false)

        }) {
            try {
                // Skip sorting during typing/sync operations so messages don't disappear
                val skipSortingOperations = listOf("text", "typing", "composing", "contact", "sync", "poll", "login", "notifying", "OBTAIN_CONTACTS")
                
                // Substring match ignoring case, so from = "Typing update" hits "typing" and is
                // skipped, while from = "refresh" goes on to sort.
                if (skipSortingOperations.any { from.contains(it, ignoreCase = true) }) {
                    val s = "Sorting :: Filter SKIPPED for operation: '$from' to prevent message disappearing during typing/sync"
                    Console.log(s)
                    callback.onCompleted(false)
                } else {
                    // Apply normal sorting for other operations
                    callback.onCompleted(sort(what, from))
                }
            } catch (e: Throwable) {
                recordException(e)
                callback.onCompleted(false)
            }
        }
    }

    /**
     * Returns true when the live set was updated or already matched, and false on an empty-result
     * guard or any exception, leaving items as it was or restoring it.
     */
    protected fun sort(items: CopyOnWriteArraySet<MessageEntity>, from: String): Boolean {

        try {
            val s = "Sorting :: Messages list :: Sort :: From='$from' ::"
            Console.log("$s START :: Items count = ${items.size}")

            // Protect against empty results by verifying filtered messages first
            val originalSize = items.size

            // Backup original messages to prevent total loss
            val originalMessages = CopyOnWriteArraySet<MessageEntity>().apply { addAll(items) }

            Console.log("$s SORTING :: START")

            // Sort with null safety
            val sortedMessages = ArrayList(items).apply {
                // Orders by creation time ascending, e.g. times 100 and 200 give -1, so the older
                // comes first; a message with a null date compares equal to anything, and because
                // sortWith is stable those keep their relative order.
                sortWith { m1, m2 ->
                    val d1 = m1.dateCreated
                    val d2 = m2.dateCreated

                    when {
                        d1 != null && d2 != null && d1.time > d2.time -> 1
                        d1 != null && d2 != null && d1.time < d2.time -> -1
                        else -> 0
                    }
                }
            }

            // Verify no messages would be lost before applying
            val filteredList = CopyOnWriteArraySet<MessageEntity>()

            // Only non-deleted messages survive; each deleted one is logged by id.
            sortedMessages.forEach { message ->
                if (!message.isDeleted) {
                    filteredList.add(message)
                } else {
                    val log = "$s SORTING :: SKIPPING :: Deleted message :: ID=${message.id}"
                    Console.log(log)
                }
            }

            // Never apply if it would result in an empty list
            if (filteredList.isEmpty() && originalSize > 0) {
                // Example: three messages, all deleted, give an empty filteredList with
                // originalSize 3, so the method returns false and removes nothing.
                val log = "$s CRITICAL :: All messages would be removed, preserving original list"
                Console.error(log)

                // If items is empty but originalMessages has content, restore backup
                if (items.isEmpty() && originalMessages.isNotEmpty()) {
                    // Covers the set having been emptied by another thread since the snapshot; the
                    // snapshot is put back.
                    val s1 = "$s RECOVERY :: Restoring ${originalMessages.size} backed up messages"
                    Console.error(s1)
                    items.addAll(originalMessages)
                }
                return false
            }

            // Apply the differences while holding the lock on items
            synchronized(items) {
                // The diff is computed and applied inside the lock on items, so other code that
                // synchronizes on items sees either the old or the new set.
                try {
                    // Calculate the differences atomically
                    val toRemove = items.filter { it !in filteredList }.toSet()
                    // Because filteredList is built from items, toRemove holds the deleted
                    // messages; e.g. {A, B deleted, C} gives toRemove {B}, toAdd empty, and the
                    // set becomes {A, C}, keeping the insertion order of the copy-on-write set.
                    val toAdd = filteredList.filter { it !in items }.toSet()

                    // Apply changes atomically
                    if (toRemove.isNotEmpty() || toAdd.isNotEmpty()) {
                        items.removeAll(toRemove)
                        items.addAll(toAdd)

                        Console.log("$s ATOMIC UPDATE :: Removed=${toRemove.size}, Added=${toAdd.size}")
                    } else {
                        Console.log("$s NO CHANGES :: Items already in correct state")
                    }

                    Console.log("$s SUCCESS :: Original=$originalSize, Final=${items.size}")

                } catch (e: Exception) {
                    // On failure the set is cleared and refilled from the snapshot, so callers
                    // never see a half-applied update.
                    Console.error("$s ATOMIC UPDATE FAILED :: ${e.message}, restoring backup")
                    recordException(e)

                    // Emergency fallback: restore original state
                    items.clear()
                    items.addAll(originalMessages)
                    return false
                }
            }

            Console.log("$s SORTING :: END")

            return true

        } catch (e: Exception) {

            // Any failure outside the lock is logged and recorded, and the method reports false.
            val s = "Sorting :: Messages list :: Sort :: From='$from' :: ERROR: ${e.message}"
            Console.error(s)
            recordException(e)

            return false
        }
    }

    /**
     * Single-entry list holding sortFilter.
     */
    protected val sortFilters: List<FilterAsync<MessageEntity>> = listOf(sortFilter)

    override val fitInsideSystemBoundaries = true

    /**
     * Posts to the UI thread and shows the current dialog only when one exists and is not already
     * showing, so repeated calls do not reopen it.
     */
    protected fun showDialog() {

        onUI {
            if (dialog != null && dialog?.isShowing != true) {
                dialog?.show()
            }
        }
    }

    /**
     * Builds a non-cancelable alert from messageId whose OK button runs negative, then asks
     * showDialog to display it.
     */
    override fun showError(
        messageId: Int,
        titleId: Int?,
        positiveAction: Runnable?,
        negativeAction: Runnable?,
        style: Int?
    ): AlertDialog? {

        onUI {
            // Assigns the shared dialog field, replacing any dialog stored there before.
            dialog = dialogBuilder()
                ?.setMessage(messageId)
                ?.setPositiveButton(android.R.string.ok) { _, _ -> negative.run() }
                ?.setIcon(android.R.drawable.ic_dialog_alert)
                ?.setCancelable(false)
                ?.create()
        }

        showDialog()

        return null
    }

    /**
     * Ignores null intents and any action other than Const.BROADCAST_URL; a matching intent goes
     * to showUrlDialog.
     */
    protected val urlReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            intent?.takeIf { Const.BROADCAST_URL == it.action }?.let { showUrlDialog(it) }
        }
    }

    /**
     * The entity is marked failed on the calling thread first, then the resend runs in a
     * background exec block.
     */
    protected val retryCallback = MessageRetryCallback { entity, file ->

        entity?.let { markMessageFailed(it) }

        exec {

            try {
                // Resends with the current chat, the entity and the file; the entity and file are
                // passed even when null.
                Messaging.resendMessage(chat, entity, file)

            } catch (asm: AlreadySendingMessageException) {

                // A resend already in progress shows the busy dialog for that entity and file
                // instead of sending again.
                Console.error(asm)
                entity?.let { showBusySendingDialog(it, file!!) }

            } catch (iae: IllegalArgumentException) {

                // An IllegalArgumentException from the resend shows the per-message sending error;
                // both handled cases do nothing when entity is null.
                Console.error(iae)
                entity?.let { showErrorSendingMessage(it) }
            }
        }
    }

    protected val chatAliasDialogCallback = object : ChatAliasDialogCallback {

        // A null alias sets an empty title.
        override fun onSuccess(alias: String?) = onUI {

            applyTitle(alias ?: "")
        }

        // Runs on the UI thread via the activity, shows the general error through showError and
        // logs the failure.
        override fun onFailure() = runOnUiThread {

            showError(R.string.general_error, null, null, null, 2131951911)

            Console.error("Error on chat alias dialog callback.")
        }
    }

    /**
     * Used as the OK action of showError dialogs, closing the current dialog.
     */
    protected val negative = Runnable {

        dismissDialog()
    }
}
