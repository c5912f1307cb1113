/*
 * Runs the screen for a single chat. It fills and reads the chat state it inherits (chatId, chat,
 * adapters, repositories, quoteMessageID, load counters). onCreate reads the intent, binds views,
 * registers broadcast receivers and the Messaging callback, restores the draft and loads the chat
 * through exec, which pages in the first messages. Broadcasts and Messaging events are filtered by
 * chatId and end in refreshList; the adapter's change report comes back through onListChanged,
 * which updates the empty text and, for some actions, scrolls to the newest message. Text is sent
 * directly, or is placed in SekurTransmissionManager's schedule when the chat is busy or offline,
 * and refreshQueue mirrors that schedule in the queue list.
 */
package ch.dalnelin.privatalk.activity.message

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.activity.dialog.ChatAliasDialog
import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.FileShareEntity
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.data.storage.SekurScheduledMessage
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.feature.chat.impl.DeleteChatsBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.FileShareBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageDeleteBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageReadBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.RemoveFromChatBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.messaging.impl.MessageComposingBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.message.MessageDraft
import ch.dalnelin.privatalk.commons.message.MessageSendingOfflineAction
import ch.dalnelin.privatalk.commons.message.Messaging
import ch.dalnelin.privatalk.commons.message.MessagingSendingCallback
import ch.dalnelin.privatalk.commons.sip.core.implementation.SIPManagerProvider
import ch.dalnelin.privatalk.commons.sip.data.ComposingNotification
import ch.dalnelin.privatalk.commons.sip.data.FileShareNotification
import ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification
import ch.dalnelin.privatalk.commons.sip.data.MessageNotification
import ch.dalnelin.privatalk.commons.sip.data.MessageReadNotification
import ch.dalnelin.privatalk.commons.sip.data.RemovedFromChatNotification
import ch.dalnelin.privatalk.commons.transmission.SekurTransmissionManager
import ch.dalnelin.privatalk.commons.util.Const
import ch.dalnelin.privatalk.commons.util.NetworkUtil
import ch.dalnelin.privatalk.commons.util.Util
import ch.dalnelin.privatalk.feature.chat.MessageListAdapter
import ch.dalnelin.privatalk.navigation.Navigator
import ch.dalnelin.privatalk.sip.handler.MessageHandlerImpl
import ch.dalnelin.privatalk.util.DialogFactory

import com.dalrovia.commons.data.MemoryStorage
import com.dalrovia.commons.extensions.CountDownLatch
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.onUI
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.modification.OnChangeCompleted
import com.dalrovia.commons.obtain.Obtain
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.transmission.TransmissionManagement

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

/**
 * One chat's messages: paging, sending (queued while offline), receiving, typing, replies, drafts,
 * search, attachments.
 */
class MessageListActivity : MessageListActivityBase(), MessageOptionsDialogCallback {

    companion object {

        private const val TAG = "Message list activity ::"

        private const val DRAFTS_KEY = "DRAFT_MESSAGE"
    }

    /**
     * Read by performSafeScrollToBottom. While it is true, a scroll request only sets
     * pendingScrollToBottom.
     */
    val isScrolling = AtomicBoolean()

    val pendingScrollToBottom = AtomicBoolean()

    /**
     * True between onResume and onPause. Dialogs raised by broadcasts are shown only while it is
     * set.
     */
    private val screenVisible = AtomicBoolean()

    /**
     * The message last long-pressed, kept so the reply option knows which message to quote.
     */
    private val selectedMessageId = AtomicLong()

    private var replyTextView: TextView? = null

    /**
     * Every receiver that listenTo registers, so onDestroy can unregister them all in one pass.
     */
    private val registeredReceivers = mutableListOf<BroadcastReceiver>()

    /**
     * The pending hide-typing Runnable for each sender SIP id. A newer notice replaces the older
     * Runnable and cancels it.
     */
    private val composingRemovals = HashMap<String?, Runnable>()

    // Actions after which the newest message should be in sight
    private val scrollingActions = listOf(
        "onCreate", "onMessages", "onMessageSent", "onMessageCreated", "New message", "onUpload"
    )

    /**
     * Given to the adapter. Each dialog is posted through onUI, and the close variant finishes the
     * activity from the dialog's callback.
     */
    private val dialogHandler = object : MessageActivityDialogHandler {

        override fun showError(message: String) = onUI {

            DialogFactory.createInformationDialog(this@MessageListActivity, message, R.string.dialog_title_generic_error)
        }

        override fun showInformation(message: String) = onUI {

            DialogFactory.createInformationDialog(this@MessageListActivity, message, R.string.info)
        }

        override fun showInformationAndClose(message: String) = onUI {

            DialogFactory.createInformationDialog(this@MessageListActivity, message, R.string.info) { finish() }
        }
    }

    /**
     * Messaging reports events for all chats, and isOurs drops those that belong to other chats.
     */
    private val messagingCallback = object : MessagingSendingCallback() {

        override fun onMessageCreated(messageEntity: MessageEntity?) {

            if (isOurs(messageEntity)) refreshList("onMessageCreated")
        }

        override fun onMessageSent(message: MessageEntity?) {

            if (isOurs(message)) {

                refreshList("onMessageSent")
                // A sent message also re-reads the schedule, so the queue list follows it.
                refreshQueue()
            }
        }

        override fun onMessageFailed(message: MessageEntity?) {

            // isOurs has already rejected null, so the !! cannot throw here.
            if (isOurs(message)) markMessageFailed(message!!)
        }

        override fun onUploadStarted(message: MessageEntity?) {

            if (isOurs(message)) refreshList("onUploadStarted")
        }

        override fun onUploadSent(message: MessageEntity?) {

            if (isOurs(message)) refreshList("onUploadSent")
        }

        override fun onUploadFailed(message: MessageEntity?, attempt: Long) {

            if (isOurs(message)) refreshList("onMessages(uploadFailed)")
        }

        // Download and deletion events carry no chat id, so they refresh the list whichever chat
        // they belong to.
        override fun onDownloadCompleted(messageId: Long) = refreshList("onMessages(downloaded)")

        override fun onDownloadFailed(messageId: Long) = refreshList("onMessages(downloadFailed)")

        override fun onMessageDeleted(isSuccess: Boolean) = refreshList("onMessageDeleted")

        override fun onMessageDeletionFailed(ex: Exception?) {

            ex?.let { Console.error(it) }

            showError(R.string.general_error)
        }

        override fun onChatDetailsReceived(chat: ChatEntity?) {

            // Only details for this chat replace the current chat and its title.
            if (chat != null && chat.id == chatId.get()) {

                this@MessageListActivity.chat = chat

                applyTitle(titleOf(chat))
            }
        }
    }

    private val uploadAbortReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            // A missing intent or extra reads as chat 0.
            val id = intent?.getLongExtra(Const.BROADCAST_UPLOAD_ABORT_CHAT_ID, 0L) ?: 0L

            // Ignored unless the broadcast names this chat and the screen is showing. The dialog
            // opens only when Messaging reports an item still sending for this chat.
            if (id != chatId.get() || !isMessageScreenCurrentlyVisible()) return

            Messaging.getSendingItem(chat)?.let {

                abortUploadDialog = AbortUploadDialog(it).also { dialog ->

                    dialog.show(supportFragmentManager, "abort_upload")
                }
            }
        }
    }

    private val refreshReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            // The received-message action reloads the list. The other registered action re-reads
            // the queue and feeds the stored chat through onChatDetailsReceived, so the title
            // follows renames.
            if (MessageHandlerImpl.ACTION_MESSAGE_RECEIVED == intent?.action) {

                refreshList("New message :: Broadcast arrived (stored)")

            } else {

                refreshQueue()
                exec { SekurDataManager.obtain().get(chatId.get())?.let { messagingCallback.onChatDetailsReceived(it) } }
            }
        }
    }

    override val canSendOnTransmissionServiceConnected = true

    override fun isTransmissionServiceSupported() = true

    override fun getTransmissionManager(callback: OnObtain<TransmissionManagement>) {

        // The manager is handed over inline, so the callback completes before this method returns.
        callback.onCompleted(SekurTransmissionManager)
    }

    override fun getToolbarId() = R.id.toolbar

    override fun mainView(): View = findViewById(R.id.activity_message_list_layout)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message_list)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Read first, because everything below depends on chatId and the share extras.
        readIntent(intent)

        contactsRepository = ContactsRepositorySingletonImpl.INSTANCE
        chatsRepository = ChatsRepositorySingletonImpl.INSTANCE
        userRepository = UserRepositorySingletonImpl.INSTANCE
        sipManager = SIPManagerProvider.INSTANCE.getSIPManager()

        bindViews()

        // Must follow bindViews, which creates attachFileDialog. Before it the dialog is null and
        // the camera output path saved in onSaveInstanceState would be lost.
        savedInstanceState?.getString("cameraOutputFile")?.let { attachFileDialog?.setOutputFile(File(it)) }

        messageBroadcastReceiver = MessageBroadcastReceiver(this)
        fileShareBroadcastReceiver = FileShareBroadcastReceiver(this)
        messageReadBroadcastReceiver = MessageReadBroadcastReceiver(this)
        deleteChatsBroadcastReceiver = DeleteChatsBroadcastReceiver(this)
        messageDeleteBroadcastReceiver = MessageDeleteBroadcastReceiver(this)
        removeFromChatBroadcastReceiver = RemoveFromChatBroadcastReceiver(this)
        messageComposingBroadcastReceiver = MessageComposingBroadcastReceiver(this)

        // Each receiver is registered as not exported, so only this app's broadcasts reach it.
        // refreshReceiver listens to two actions.
        listenTo(messageBroadcastReceiver, Const.BROADCAST_MESSAGE)
        listenTo(fileShareBroadcastReceiver, Const.BROADCAST_FILE_SHARE)
        listenTo(messageReadBroadcastReceiver, Const.BROADCAST_MESSAGE_READ)
        listenTo(deleteChatsBroadcastReceiver, Const.BROADCAST_DELETE_CHATS)
        listenTo(messageDeleteBroadcastReceiver, Const.BROADCAST_MESSAGE_DELETE)
        listenTo(removeFromChatBroadcastReceiver, Const.BROADCAST_CHAT_REMOVE)
        listenTo(messageComposingBroadcastReceiver, Const.BROADCAST_COMPOSING)
        listenTo(urlReceiver, Const.BROADCAST_URL)
        listenTo(uploadAbortReceiver, Const.BROADCAST_UPLOAD_ABORT_DIALOG)
        listenTo(refreshReceiver, MessageHandlerImpl.ACTION_MESSAGE_RECEIVED, Const.BROADCAST_REFRESH_CHATS)

        Messaging.register(messagingCallback)

        // Restored before loadChat, whose onUI call puts any shared text into the input
        // afterwards, replacing the draft.
        restoreDraft()

        loadChat()
    }

    override fun onNewIntent(intent: Intent) {

        super.onNewIntent(intent)

        setIntent(intent)

        // A different chat recreates the activity, because the loaded chat, the adapter and the
        // draft belong to the old id. For the same chat only the share extras are applied. A
        // missing extra reads as 0.
        if (intent.getLongExtra(Const.CHAT_ID, 0L) != chatId.get()) {

            recreate()

        } else {

            readIntent(intent)
            passedText?.let { messageText?.setText(it) }
            passedFile?.let { startUpload(file = it) }
            // Cleared once handed to startUpload, so the same file is not uploaded again.
            passedFile = null
        }
    }

    override fun onResume() {

        super.onResume()

        screenVisible.set(true)

        // The list and the scheduled queue are re-read each time the screen returns.
        refreshList("onResume")
        refreshQueue()
    }

    override fun onPause() {

        screenVisible.set(false)

        // Saved on every pause, so unsent text and its quote survive leaving the chat, keyed by
        // chat id.
        saveDraft()

        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)
        attachFileDialog?.getOutputFile()?.let { outState.putString("cameraOutputFile", it.absolutePath) }
    }

    override fun onDestroy() {

        Messaging.unregister(messagingCallback)

        // Each unregister is wrapped on its own, so one failing receiver does not stop the rest
        // from being removed.
        registeredReceivers.forEach {

            try {

                unregisterReceiver(it)

            } catch (e: Exception) {

                Console.error(e)
            }
        }

        registeredReceivers.clear()

        optionsDialog?.dismiss()
        attachFileDialog?.dismiss()
        // Stops the adapter's data and the executor used by notifyComposing; neither is used again
        // after this.
        messageListAdapter?.data()?.terminate()
        sequentialExecutor.shutdown()

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_message_list, menu)

        this.menu = menu

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            android.R.id.home -> onBack()

            R.id.action_search -> toggleSearch()

            R.id.action_chat_details -> openDetails()

            R.id.action_chat_alias -> {

                aliasDialog = ChatAliasDialog(this, chatId.get(), chatAliasDialogCallback).also { it.show() }
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed pick returns here, so no upload starts.
        if (resultCode != Activity.RESULT_OK) return

        // Codes of AttachFileDialog: 1001 camera, 1002 gallery, 1003 document, 1004 audio
        when (requestCode) {

            // The camera writes to the output file chosen beforehand, so that file is uploaded.
            // Gallery and document picks deliver a content Uri in data. An audio result only
            // reloads the list.
            Const.REQUEST_CAMERA_PHOTO -> attachFileDialog?.getOutputFile()?.let { startUpload(file = it) }

            Const.REQUEST_GALLERY_PHOTO, Const.REQUEST_DOCUMENT -> data?.data?.let { startUpload(uri = it) }

            Const.REQUEST_AUDIO -> onMessages()
        }
    }

    override fun onReplyOptionClicked() {

        // takeQuote clears this quote when the next text is sent.
        quoteMessageID.set(selectedMessageId.get())

        showReply()
    }

    fun onMessages() = refreshList("onMessages")

    fun isMessageScreenCurrentlyVisible() = screenVisible.get() && !isFinishing

    fun filterMessagesList(query: String) = refreshMessages(query)

    fun performSafeScrollToBottom(from: String) {

        // A scroll in progress would fight the jump; the idle listener picks it up later
        if (isScrolling.get()) {

            pendingScrollToBottom.set(true)

            return
        }

        // Posted so the jump runs after pending layout. Example: 25 items scroll to position 24,
        // and an empty list does not scroll.
        listView?.post {

            val count = messageListAdapter?.itemCount ?: 0

            if (count > 0) {

                Console.log("$TAG Scroll to bottom :: From = '$from', Position = ${count - 1}")

                listView?.scrollToPosition(count - 1)
            }
        }
    }

    override fun markMessageFailed(entity: MessageEntity) {

        // The entity is flagged as not sending and failed, and the refresh redraws it that way.
        entity.setSending(false)
        entity.setFailed(true)

        refreshList("onMessages(failed)")
    }

    override fun applyTitle(title: String) = onUI {

        supportActionBar?.title = title
    }

    override fun refreshMessages(query: String) {

        queryString = query

        // Matching rows are highlighted on bind, so a rebind applies the query. While searching, no
        // item animations: they fade rows in to full alpha, undoing the dimming.
        onUI {
            listView?.itemAnimator = if (query.isEmpty()) DefaultItemAnimator() else null
            messageListAdapter?.notifyDataSetChanged()
        }
    }

    override fun showErrorSendingMessage() {

        showError(R.string.message_failed_to_send)
    }

    override fun showErrorSendingMessage(entity: MessageEntity) {

        Console.error("$TAG Sending failed :: Message Id = ${entity.id}")

        showError(R.string.message_failed_to_send)
    }

    override fun showBusySendingDialog(entity: MessageEntity, shareEntity: FileShareEntity) = onUI {

        Console.warning("$TAG Still uploading :: Message Id = ${entity.id}, File = ${shareEntity.filename}")

        DialogFactory.createInformationDialog(this, R.string.title_busy, R.string.message_busy_sending)
    }

    /**
     * Shown when another item of this chat is still sending. Confirming queues the text with the
     * pending quote; declining puts the text back into the input that sendText cleared.
     */
    override fun showBusySendingDialog(text: String) = onUI {

        // Waiting means the text joins the queue and goes out after the message in progress
        DialogFactory.createConfirmationDialog(

            this,
            R.string.title_busy,
            R.string.message_busy_sending,
            { queueForSending(text, takeQuote()) },
            { messageText?.setText(text) }
        )
    }

    override fun showUrlDialog(intent: Intent) {

        // Dropped when there is no URL payload or the screen is hidden. The link opens only after
        // the user confirms, and failures such as no app for the link are recorded, not thrown.
        val url = intent.getStringExtra(Const.BROADCAST_PAYLOAD) ?: return

        if (!isMessageScreenCurrentlyVisible()) return

        onUI {

            DialogFactory.createConfirmationDialog(this, url, R.string.message_open_link, {

                try {

                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

                } catch (e: Exception) {

                    recordException(e)
                }
            })
        }
    }

    override fun onMessageArrived(notification: MessageNotification?) {

        // A null notification compares null with the chat id and returns. An arrived message also
        // clears its sender's typing state.
        if (notification?.chatId != chatId.get()) return

        onComposing(notification?.sip, false)

        refreshList("New message :: Broadcast arrived")
    }

    override fun onFileShareArrived(notification: FileShareNotification?) {

        if (notification?.chatId == chatId.get()) refreshList("New message :: Broadcast arrived (file share)")
    }

    override fun onMessageRead(notification: MessageReadNotification?) {

        if (notification?.chatId == chatId.get()) refreshList("onMessageRead")
    }

    override fun onMessageDeleted(notification: MessageDeleteNotification?) {

        if (notification?.chatId == chatId.get()) refreshList("onMessageDeleted")
    }

    override fun onChatsDeleted(chatIds: List<Long>) {

        if (chatIds.contains(chatId.get())) closeDeleted()
    }

    override fun onRemovedFromChat(notification: RemovedFromChatNotification?) {

        // If this user was removed, the screen closes. If someone else was removed, details are
        // fetched again and onChatDetailsReceived applies them.
        if (notification?.chatId != chatId.get()) return

        val me = userRepository?.getUser(true)?.sipUsername

        if (me != null && me == notification?.sipRemovedUser) {

            closeDeleted()

        } else {

            Messaging.getChatDetails(chatId.get())
        }
    }

    override fun onMessageComposing(messageComposing: ComposingNotification?) {

        if (messageComposing == null || messageComposing.chatId != chatId.get()) return

        onComposing(messageComposing.sip, messageComposing.isActive)
    }

    private fun readIntent(intent: Intent) {

        // Missing extras read as 0, null or false. A chat id of 0 makes resolveChat return null.
        chatId.set(intent.getLongExtra(Const.CHAT_ID, 0L))

        pendingId = intent.getStringExtra(Const.CHAT_PENDING_ID)
        pendingContacts = intent.getStringExtra(Const.CHAT_PENDING_CONTACTS)
        showDetails = intent.getBooleanExtra(Const.CHAT_SHOW_DETAILS, false)
        passedText = intent.getStringExtra(Const.CHAT_SHARE_TEXT)
        passedFile = intent.getStringExtra(Const.CHAT_SHARE_FILE)?.let { File(it) }
    }

    private fun bindViews() {

        listView = findViewById(R.id.activity_message_list_collection_view)
        noMessagesTextView = findViewById(R.id.activity_message_list_no_messages)
        typingIndicatorTextView = findViewById(R.id.activity_message_list_typing)
        replyLayout = findViewById(R.id.activity_message_list_reply_layout)
        replyTextView = findViewById(R.id.activity_message_list_reply_text)
        messageText = findViewById(R.id.activity_message_list_text)
        sendMessageButton = findViewById(R.id.activity_message_list_send)
        scrollButton = findViewById(R.id.activity_message_list_scroll_button)
        queueListView = findViewById(R.id.activity_message_list_queue)
        queueList = findViewById(R.id.activity_message_list_queue_list)
        search = findViewById(R.id.activity_message_list_search)

        // The queue list is wired before the early return below, so it works even without the
        // message list.
        queueList?.layoutManager = LinearLayoutManager(this)
        queueList?.adapter = queuedAdapter

        search?.setOnQueryTextListener(MessageListActivitySearchListener(this))

        optionsDialog = MessageOptionsDialog(this, this)
        attachFileDialog = AttachFileDialog(this)

        // Everything below needs the message list view. Without it the buttons and the text
        // watcher stay unbound and initializedUi stays false.
        val collection = listView ?: return

        // Stacking from the end keeps a short chat against the bottom, next to the input.
        collection.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }

        // The adapter reads chatId through Obtain each time it needs it. onEndNear asks for older
        // pages, and a long press records the message before showing the options.
        messageListAdapter = MessageListAdapter(

            chatId = Obtain { chatId.get() },
            parent = collection,
            context = this,
            query = getQuery,
            onChange = OnChangeCompleted { action, _ -> onListChanged(action) },
            retryCallback = retryCallback,
            dialogHandler = dialogHandler,
            sortFilters = sortFilters,
            onEndNear = Runnable { loadMore() },
            onLongClick = { cId, mId, viewType ->

                selectedMessageId.set(mId)
                optionsDialog?.show(cId, mId, viewType)
            }
        )

        collection.adapter = messageListAdapter
        collection.addOnScrollListener(MessageListActivityScrollListener(this))

        scrollButton?.setOnClickListener { performSafeScrollToBottom("scroll-button") }
        sendMessageButton?.setOnClickListener { sendText() }
        findViewById<View>(R.id.activity_message_list_attach)?.setOnClickListener { attachFileDialog?.show(chatId.get()) }

        findViewById<View>(R.id.activity_message_list_reply_cancel)?.setOnClickListener {

            quoteMessageID.set(0L)
            replyLayout?.visibility = View.GONE
        }

        messageText?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {

                // Example with typingTime = 3000: keystrokes at 0, 1500 and 3001 ms send notices
                // at 0 and 3001. Clearing the text sends no notice here.
                val now = System.currentTimeMillis()

                // At most one notification per typing period
                if (!s.isNullOrEmpty() && now - lastTypingNotification.get() > typingTime) {

                    lastTypingNotification.set(now)

                    notifyComposing(true)
                }
            }
        })

        initializedUi = true
    }

    private fun listenTo(receiver: BroadcastReceiver?, vararg actions: String) {

        // A null receiver is skipped and not tracked. A single filter holds every given action.
        receiver ?: return

        val filter = IntentFilter()

        actions.forEach { filter.addAction(it) }

        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        registeredReceivers.add(receiver)
    }

    private fun loadChat() = exec({

        // Any exception in the block is recorded and shown as a chat load error.
        recordException(it)

        onUI { showError(R.string.error_chat_details_load_failed) }

    }) {

        val current = resolveChat("$TAG Load ::")

        if (current == null) {

            Console.error("$TAG No chat :: Id = ${chatId.get()}")

            onUI { showError(R.string.error_chat_details_load_failed) }

            return@exec
        }

        chat = current
        applyTitle(titleOf(current))

        passedText?.let { text -> onUI { messageText?.setText(text) } }
        passedFile?.let { startUpload(file = it) }
        passedFile = null

        if (showDetails) {

            showDetails = false
            onUI { openDetails() }
        }

        // The first page starts from id 0 and uses cached data only when the device is offline.
        pageMessages("onMessages(firstPage)", 0L, NetworkUtil.isOffline())
    }

    /**
     * The chat from local data, or else its details from the server (waited for).
     */
    private fun resolveChat(tag: String): ChatEntity? {

        val id = chatId.get()

        // An id of 0 or less, such as a missing extra, gives null without any lookup.
        if (id <= 0) return null

        SekurDataManager.obtain().get(id)?.let { return it }

        // Blocks its thread for up to 30 seconds; here it is called only inside exec blocks. The
        // callback receives ref and latch, and the finally unregisters it even if await throws.
        val ref = Ref.ObjectRef<ChatEntity?>()
        val latch = CountDownLatch(1, "$tag Chat details")
        val callback = MessageListActivitySaveDraftCallback(tag, this, ref, latch)

        Messaging.register(callback)

        try {

            Messaging.getChatDetails(id)

            latch.await(30, TimeUnit.SECONDS)

        } finally {

            Messaging.unregister(callback)
        }

        // A timeout that leaves ref empty, or details for another chat, gives null.
        return ref.element?.takeIf { it.id == id }
    }

    private fun titleOf(chat: ChatEntity): String {

        chat.alias?.takeIf { it.isNotBlank() }?.let { return it }

        // Each contact becomes "first last" trimmed, so a contact with only a first name shows
        // just that name. Contacts with no name are dropped.
        val names = contactsRepository?.getContacts(chat, false, "MessageListActivity.title")
            ?.map { "${it.firstName ?: ""} ${it.lastName ?: ""}".trim() }
            ?.filter { it.isNotEmpty() }

        if (!names.isNullOrEmpty()) return names.joinToString(", ")

        return chat.getFullNamesParsed().joinToString(", ")
    }

    private fun pageMessages(from: String, startId: Long, cached: Boolean) {

        val id = chatId.get()

        // Counts loads in flight, and each path decrements once. loadMore and updateEmptyState
        // both wait for the count to reach 0.
        loading.incrementAndGet()

        chatsRepository?.pageMessages(cached, id, "MessageListActivity.$from", startId, object : OnObtain<List<MessageEntity>> {

            override fun onCompleted(data: List<MessageEntity>?) {

                loading.decrementAndGet()
                // Set only on success, so a failed first load keeps the "no messages" text hidden.
                loaded.set(true)

                refreshList(from)
            }

            override fun onFailure(error: Throwable) {

                loading.decrementAndGet()

                Console.error(error)

                onUI { updateEmptyState() }
            }
        })
    }

    /**
     * The next older page, from the oldest message shown.
     */
    private fun loadMore() {

        val now = System.currentTimeMillis()

        // Throttled. A call 1500 ms after the last paging call returns here; one at 2100 ms goes
        // ahead if no page is loading.
        if (loading.get() > 0 || now - lastLoadMoreTime < 2000) return

        // Only positive ids anchor paging. An empty list returns without loading and without
        // updating lastLoadMoreTime.
        val oldest = messageListAdapter?.data()?.list?.mapNotNull { it.id }?.filter { it > 0 }?.minOrNull() ?: return

        lastLoadMoreTime = now

        exec { pageMessages("paged(from=$oldest)", oldest, false) }
    }

    private fun refreshList(action: String) {

        // Without an adapter there is nothing to refresh, so only the empty text is updated.
        messageListAdapter?.data()?.refresh(action) ?: onUI { updateEmptyState() }
    }

    private fun onListChanged(action: String) = onUI {

        updateEmptyState()

        // Matched by prefix, ignoring case. "onMessages(failed)" and "onUploadStarted" scroll to
        // the bottom, but "onMessageRead", "onResume" and "onMessageDeleted" do not.
        if (scrollingActions.any { action.startsWith(it, true) }) performSafeScrollToBottom(action)
    }

    private fun updateEmptyState() {

        // The empty text shows only when there are no items, a load has succeeded and no load is
        // in flight.
        val empty = (messageListAdapter?.itemCount ?: 0) == 0 && loaded.get() && loading.get() == 0

        noMessagesTextView?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    private fun isOurs(message: MessageEntity?) = message != null && message.chatId == chatId.get()

    /**
     * Reads and clears the quote in one atomic step. A value of 0 becomes null, meaning no quote.
     */
    private fun takeQuote() = quoteMessageID.getAndSet(0L).takeIf { it > 0 }

    private fun sendText() {

        val text = messageText?.text?.toString()?.trim().orEmpty()

        if (text.isEmpty()) return

        val current = chat

        if (current == null) {

            showErrorSendingMessage()

            return
        }

        // While an item of this chat is still sending, the input is cleared and the user is asked
        // whether to queue the text. The quote stays set until queueing takes it.
        if (Messaging.getSendingItem(current) != null) {

            messageText?.setText("")

            showBusySendingDialog(text)

            return
        }

        val quote = takeQuote()

        messageText?.setText("")
        replyLayout?.visibility = View.GONE
        // The input is already empty, so saving removes the draft and the sent text is not
        // restored later.
        saveDraft()

        exec({

            recordException(it)
            showErrorSendingMessage()

        }) {

            // Offline, the same text and quote go to the schedule instead. An active typing notice
            // is then ended.
            Messaging.sendMessage(current, text, quote, object : OnObtain<Boolean> {

                override fun onCompleted(data: Boolean?) {

                    if (data != true) showErrorSendingMessage()
                }

                override fun onFailure(error: Throwable) {

                    Console.error(error)
                    showErrorSendingMessage()
                }

            }, MessageSendingOfflineAction { _, _ -> queueForSending(text, quote) })

            notifyComposing(false)
        }
    }

    private fun startUpload(file: File? = null, uri: Uri? = null) = exec({

        recordException(it)
        showErrorSendingMessage()

    }) {

        // Reuses the loaded chat, or resolves it (which may wait for the server) and keeps the
        // result in chat.
        val current = chat ?: resolveChat("$TAG Upload ::").also { chat = it }

        if (current == null) {

            showErrorSendingMessage()

            return@exec
        }

        if (file != null) {

            // Files and Uris use different sending callbacks. Offline, each is queued with its own
            // path or Uri, so the schedule keeps the original source.
            val offline = MessageSendingOfflineAction { _, _ -> queueForSending(null, null, file.absolutePath) }

            Messaging.sendFileShare(current, file.absolutePath, MessageListActivitySendingCallback(this), offline)

        } else if (uri != null) {

            val offline = MessageSendingOfflineAction { _, _ -> queueForSending(null, null, uri = uri) }

            Messaging.sendFileShare(current, uri, MessageListActivityStartUploadCallback(this), offline)
        }
    }

    /**
     * Hands the item to the transmission manager, which sends it once the device is online.
     */
    private fun queueForSending(text: String?, quote: Long?, file: String? = "", uri: Uri? = null) {

        val id = chatId.get()

        Console.log("$scheduledSendingTag Chat Id = $id, File = $file, Uri = $uri")

        SekurTransmissionManager.schedule(SekurScheduledMessage(id, quote ?: 0L, text, file, uri), object : OnObtain<Boolean> {

            override fun onCompleted(data: Boolean?) = refreshQueue()

            override fun onFailure(error: Throwable) {

                Console.error(error)
                showErrorSendingMessage()
            }
        })
    }

    private fun refreshQueue() = exec {

        val id = chatId.get()
        // Built from the chat id twice, so every queued row of one chat carries the same
        // identifier.
        val identifier = UUID(id, id)

        val items = SekurTransmissionManager.getScheduled().filter { it.chatId == id }.map {

            // The file path if it is not empty, else the Uri as text, else an empty string.
            val path = it.file?.takeIf { f -> f.isNotEmpty() } ?: it.uri?.toString() ?: ""

            MessageListActivityQueuedItem(it.message ?: "", path, identifier)
        }

        onUI {

            queuedAdapter.items.clear()
            queuedAdapter.items.addAll(items)
            queuedAdapter.notifyDataSetChanged()

            // The adapter items are replaced on the UI thread, and the list hides when nothing is
            // queued for this chat.
            queueListView?.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun notifyComposing(active: Boolean) {

        val current = chat ?: return

        // Runs through sequentialExecutor. A failure is recorded and not rethrown.
        sequentialExecutor.execute {

            try {

                val parties = contactsRepository?.getContacts(current, false, "MessageListActivity.composing")

                sipManager?.sendComposingNotification(Util.getDeviceId(this), chatId.get(), parties, active)

            } catch (e: Exception) {

                recordException(e)
            }
        }
    }

    private fun onComposing(sip: String?, active: Boolean) = exec {

        // A null sip id or an unknown sender is ignored.
        val contact = sip?.let { contactsRepository?.getContact(it, true) } ?: return@exec

        synchronized(composingContacts) {

            if (active) composingContacts.add(contact) else composingContacts.remove(contact)
        }

        updateTyping()

        // The sender repeats the notification while typing, so a silent one has stopped
        if (active) {

            val removal = Runnable {

                synchronized(composingContacts) { composingContacts.remove(contact) }

                updateTyping()
            }

            // Cancelling the previous removal restarts the timer. With typingTime T, notices at 0
            // and T hide the indicator at 3T, not 2T.
            synchronized(composingRemovals) { composingRemovals.put(sip, removal) }?.let { typingIndicatorTextView?.removeCallbacks(it) }

            typingIndicatorTextView?.postDelayed(removal, typingTime * 2)
        }
    }

    private fun updateTyping() {

        val names = synchronized(composingContacts) {

            composingContacts.joinToString(", ") { it.firstName?.takeIf { n -> n.isNotEmpty() } ?: it.username ?: "" }
        }

        onUI {

            typingIndicatorTextView?.text = if (names.isEmpty()) "" else getString(R.string.message_typing, names)
            typingIndicatorTextView?.visibility = if (names.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun showReply() = exec {

        val quoted = chatsRepository?.getMessage(chatId.get(), quoteMessageID.get())

        onUI {

            replyTextView?.text = quoted?.getText() ?: ""
            // Visibility follows the quote id when this runs, so a quote cleared meanwhile hides
            // the bar even though the text has loaded.
            replyLayout?.visibility = if (quoteMessageID.get() > 0) View.VISIBLE else View.GONE

            messageText?.requestFocus()
        }
    }

    private fun drafts(): HashMap<Long, MessageDraft> {

        // Drafts are kept in MemoryStorage under one key and mapped by chat id. Putting the
        // fetched object back stores the default on first use, so later calls share one map.
        val drafts = MemoryStorage.get(DRAFTS_KEY, Drafts())

        MemoryStorage.put(DRAFTS_KEY, drafts)

        return drafts.drafts ?: hashMapOf<Long, MessageDraft>().also { drafts.drafts = it }
    }

    private fun saveDraft() {

        val id = chatId.get()
        val text = messageText?.text?.toString().orEmpty()

        // A chat with an id of 0 or less has no draft.
        if (id <= 0) return

        // Blank text removes the entry, so an emptied input does not restore old text.
        if (text.isBlank()) {

            drafts().remove(id)

        } else {

            drafts()[id] = MessageDraft(text, quoteMessageID.get())
        }
    }

    private fun restoreDraft() {

        val draft = drafts()[chatId.get()] ?: return

        messageText?.setText(draft.messageText)

        val quote = draft.quoteMessageID ?: 0L

        // The quote comes back only when it was saved, and the reply bar is then shown with the
        // quoted text.
        if (quote > 0) {

            quoteMessageID.set(quote)

            showReply()
        }
    }

    private fun toggleSearch() {

        val view = search ?: return

        if (view.visibility == View.VISIBLE) {

            // Closing the search also clears the query and the filter, so the full list comes
            // back.
            view.setQuery("", false)
            view.visibility = View.GONE

            filterMessagesList("")

        } else {

            view.visibility = View.VISIBLE
            view.requestFocus()
        }
    }

    private fun openDetails() {

        Navigator.startChatDetailsActivity(this, chatId.get(), pendingContacts)
    }

    private fun closeDeleted() = onUI {

        // A screen that is already finishing shows no dialog.
        if (isFinishing) return@onUI

        DialogFactory.createInformationDialog(this, R.string.info, R.string.chat_details_chat_deleted_notification, { finish() })
    }
}
