/*
 * Central messaging singleton for chats, text messages, file shares, downloads, read marks,
 * deletions, chat lists, chat details and regions. A new message gets a negative local id and is
 * stored and announced before it is handed to SIPManager. The send, upload and download callbacks
 * then update the local store and the in-flight maps with the result. Messages in flight are
 * tracked in concurrent maps keyed by key(), which the query methods and resendMessage read. Every
 * outcome reaches the registered subscribers through fanOut, and REST calls go through one shared
 * RestApiExecutor under per-operation UUIDs.
 */
package ch.dalnelin.privatalk.commons.message

import android.net.Uri
import android.provider.OpenableColumns
import android.os.Environment
import android.webkit.MimeTypeMap

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl
import ch.dalnelin.privatalk.commons.data.Chat
import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.FileShareEntity
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.Region
import ch.dalnelin.privatalk.commons.data.User
import ch.dalnelin.privatalk.commons.data.contact.PendingContact
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.feature.chat.ChatCreateCallback
import ch.dalnelin.privatalk.commons.feature.chat.MessageDownloadCallback
import ch.dalnelin.privatalk.commons.feature.chat.MessageSentCallback
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatDetailsRequest
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.feature.chat.impl.MarkMessageAsRead
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageDeletionRequest
import ch.dalnelin.privatalk.commons.feature.chat.messaging.data.UploadShareResponseData
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback
import ch.dalnelin.privatalk.commons.rest.executor.ApiFunction
import ch.dalnelin.privatalk.commons.rest.executor.ApiOperation
import ch.dalnelin.privatalk.commons.rest.executor.RestApiExecutor
import ch.dalnelin.privatalk.commons.sip.core.implementation.SIPManagerProvider
import ch.dalnelin.privatalk.commons.sip.core.sip.SIPManager
import ch.dalnelin.privatalk.commons.util.NetworkUtil
import ch.dalnelin.privatalk.commons.util.Util

import com.dalrovia.commons.extensions.CountDownLatch
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.ui
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain
import com.google.gson.Gson

import retrofit2.Call

import java.io.File
import java.io.IOException
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Chats, messages and shares: sends through SIPManager and the REST executors, keeps the local
 * store in step and reports every outcome to the registered MessagingCallbacks.
 */
object Messaging : IMessaging {

    private const val TAG = "Messaging ::"

    // Separates the pending contacts handed on with a created chat (see ChatDetailsActivity)
    private const val SEPARATOR = "!!!"

    /**
     * Registered listeners. Iteration works on a snapshot, so a listener that unregisters itself
     * during a fan-out does not disturb the loop, and registering the same listener twice keeps
     * one entry.
     */
    private val subscribers = CopyOnWriteArraySet<MessagingCallback>()
    private val executor = RestApiExecutor()
    /**
     * One fixed operation id per process, shared by every chat list request; regionsOperation does
     * the same for region lists.
     */
    private val chatListOperation = UUID.randomUUID()
    private val regionsOperation = UUID.randomUUID()

    // Messages not yet on the server carry negative ids
    private val localIds = AtomicLong(-System.currentTimeMillis())

    /**
     * Text messages handed to SIPManager and not yet answered, keyed by key(). onSent removes
     * them, and isSending, getSendingItem and resendMessage read the map.
     */
    private val sending = ConcurrentHashMap<String, MessageEntity>()
    /**
     * File-share messages whose upload is running, keyed by key(). onUploaded removes them, and
     * while one is present resendMessage refuses that share.
     */
    private val uploading = ConcurrentHashMap<String, MessageEntity>()
    /**
     * The live upload call for each message, kept so abortUpload can cancel it.
     */
    private val uploadCalls = ConcurrentHashMap<String, Call<UploadShareResponseData>>()
    /**
     * How many times each share's upload has started. The count survives failures so retries keep
     * adding to it, and it is cleared on success.
     */
    private val uploadAttempts = ConcurrentHashMap<String, Long>()
    /**
     * Message ids whose share download is running; download() adds an id and downloadCallback
     * removes it on either outcome.
     */
    private val downloading: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    /**
     * Looked up from the provider on every access, not cached.
     */
    private val sipManager: SIPManager
        get() = SIPManagerProvider.INSTANCE.getSIPManager()

    /**
     * Relays each event to every subscriber through each(), so one failing listener does not stop
     * the others.
     */
    private val fanOut = object : MessagingCallback {

        override fun onChatListReceived(chats: List<ChatEntity>?) = each { it.onChatListReceived(chats) }

        override fun onChatListError(error: Throwable?) = each { it.onChatListError(error) }

        override fun onMessageFailed(message: MessageEntity?) = each { it.onMessageFailed(message) }

        override fun onMessageDeleted(success: Boolean) = each { it.onMessageDeleted(success) }

        override fun onMessageDeletionFailed(ex: Exception?) = each { it.onMessageDeletionFailed(ex) }

        override fun onMessageSent(message: MessageEntity?) = each { it.onMessageSent(message) }

        override fun onMessageCreated(messageEntity: MessageEntity?) = each { it.onMessageCreated(messageEntity) }

        override fun onMessageMarked(message: MessageEntity?, fromDownload: Boolean) =
            each { it.onMessageMarked(message, fromDownload) }

        override fun onUploadSent(message: MessageEntity?) = each { it.onUploadSent(message) }

        override fun onUploadStarted(message: MessageEntity?) = each { it.onUploadStarted(message) }

        override fun onUploadProgress(message: MessageEntity?, bytesWritten: Long) =
            each { it.onUploadProgress(message, bytesWritten) }

        override fun onUploadFailed(message: MessageEntity?, attempt: Long) = each { it.onUploadFailed(message, attempt) }

        override fun onDownloadStarted(messageId: Long) = each { it.onDownloadStarted(messageId) }

        override fun onDownloadProgress(message: MessageEntity?, bytesRead: Long) =
            each { it.onDownloadProgress(message, bytesRead) }

        override fun onDownloadFailed(messageId: Long) = each { it.onDownloadFailed(messageId) }

        override fun onDownloadCompleted(messageId: Long) = each { it.onDownloadCompleted(messageId) }

        // Posted to the main thread: a screen asks for regions before it registers, on that thread
        override fun onRegionsListReceived(regions: List<Region>?) = ui { each { it.onRegionsListReceived(regions) } }

        // Posted to the main thread, the same way as the region list.
        override fun onRegionsListError(error: Throwable?) = ui { each { it.onRegionsListError(error) } }

        override fun onChatDetailsError(error: Throwable?) = each { it.onChatDetailsError(error) }

        override fun onChatDetailsReceived(chat: ChatEntity?) = each { it.onChatDetailsReceived(chat) }

        override fun onChatCreated(id: Long?, chatContextId: UUID?, chatName: String?) =
            each { it.onChatCreated(id, chatContextId, chatName) }

        override fun onCreateChatError(error: Throwable?) = each { it.onCreateChatError(error) }
    }

    private val chatListCallback = object : OnObtain<List<ChatEntity>> {

        override fun onCompleted(data: List<ChatEntity>?) = fanOut.onChatListReceived(data)

        override fun onFailure(error: Throwable) = fanOut.onChatListError(error)
    }

    private val deletionCallback = object : ApiCallback {

        // Counts as a success only when the result is the Boolean true; a null or any other value
        // reports false.
        override fun <RES> onSuccess(result: RES) = fanOut.onMessageDeleted(result == true)

        // A Throwable that is not an Exception is wrapped so the listener signature can take it.
        override fun onFailure(t: Throwable) = fanOut.onMessageDeletionFailed(t as? Exception ?: Exception(t))
    }

    // Outcomes of SIPManager.sendMessage and uploadMessage, relayed by MessageSendCallback
    private val sendCallback = object : MessageSentCallback {

        override fun onMessageSent(message: MessageEntity, successful: Boolean) {

            // Shares and text messages finish through different paths, each of which clears its
            // own in-flight map.
            if (message.isFileShare()) {

                onUploaded(message, successful)

            } else {

                onSent(message, successful)
            }
        }

        override fun onMessageUploadStarted(message: MessageEntity) {

            // The first start stores 1 and each later start adds 1, so a third retry reports 3.
            uploadAttempts.merge(key(message), 1L) { a, b -> a + b }
            fanOut.onUploadStarted(message)
        }

        override fun onMessageUploadReady(message: MessageEntity, upload: Call<UploadShareResponseData>) {

            // Registered so abortUpload can find and cancel it later.
            uploadCalls[key(message)] = upload

            // Aborted before the call existed
            if (message.isAborted()) {

                // abortUpload only cancels calls already in uploadCalls; an abort flagged before
                // this point is caught here instead.
                upload.cancel()
            }
        }

        override fun onUploadProgress(message: MessageEntity, progress: Long) = fanOut.onUploadProgress(message, progress)
    }

    /**
     * Bundles fanOut and the callbacks above with a new list; the helper callbacks built below all
     * receive it.
     */
    private val host = MessagingHost(fanOut, chatListCallback, deletionCallback, sendCallback, CopyOnWriteArrayList())

    /**
     * Default send callback when the caller gives none; it only logs the result.
     */
    private val sendLog = object : OnObtain<Boolean> {

        override fun onCompleted(data: Boolean?) = Console.log("$TAG Completed = $data")

        override fun onFailure(error: Throwable) = Console.error(error)
    }

    /**
     * Passed to paging after an upload; it only logs how many messages came back.
     */
    private val pageLog = object : OnObtain<List<MessageEntity>> {

        override fun onCompleted(data: List<MessageEntity>?) = Console.log("$TAG Paged = ${data?.size}")

        override fun onFailure(error: Throwable) = Console.error(error)
    }

    // SIPManager hands back (created, chat id, unique id, pending id, pending contacts)
    private val chatCreated = ChatCreateCallback { created, chatId, uuid, _, pendingContacts ->

        if (created && chatId > 0) {

            // A null pending-contacts string is passed on as an empty one.
            fanOut.onChatCreated(chatId, uuid, pendingContacts ?: "")

        } else {

            // Either flag fails the creation, so created = true with chat id 0 is still reported
            // as an error.
            fanOut.onCreateChatError(IllegalStateException("Chat has not been created"))
        }
    }

    private val downloadCallback = object : MessageDownloadCallback {

        // A missing id is reported as 0.
        override fun onMessageDownloadStarted(message: MessageEntity) = fanOut.onDownloadStarted(message.id ?: 0)

        override fun onDownloadProgress(message: MessageEntity, total: Long) = fanOut.onDownloadProgress(message, total)

        override fun onMessageDownloaded(message: MessageEntity, successful: Boolean, attachment: ByteArray?) {

            val id = message.id ?: 0

            try {

                // An unsuccessful download or a null attachment skips straight to the failure
                // report below.
                if (successful && attachment != null) {

                    // The share must already be stored locally under this message id, or the
                    // download counts as failed.
                    val share = SekurDataManager.obtain().obtain()?.shares?.getByMessageId(id)
                        ?: throw IllegalStateException("No share for the message: $id")

                    // Audio shares go under the podcasts directory as the share key plus .m4a, and
                    // other shares go under downloads.
                    val file = storageFile(share)

                    file.parentFile?.mkdirs()
                    file.writeBytes(attachment)

                    // The share row is updated with the file's location so later readers find it
                    // on disk.
                    share.file = file
                    SekurDataManager.obtain().obtain()?.shares?.update(share, true)

                    // Cleared before the listeners hear of it, so isDownloading is already false
                    // when they check.
                    downloading.remove(id)
                    fanOut.onDownloadCompleted(id)
                    // A downloaded share counts as read; markMessageAsRead still skips the user's
                    // own and local messages.
                    markMessageAsRead(message, true)

                    // Skips the failure report below, which every other path reaches.
                    return
                }

            } catch (e: Exception) {

                // A missing share, a storage error or a write failure is recorded and then
                // reported as a failed download.
                recordException(e)
            }

            downloading.remove(id)
            fanOut.onDownloadFailed(id)
        }
    }

    /**
     * Runs the action for each subscriber and records any exception without rethrowing, so the
     * remaining subscribers still run.
     */
    private fun each(action: (MessagingCallback) -> Unit) {

        subscribers.forEach {

            try {

                action(it)

            } catch (e: Exception) {

                recordException(e)
            }
        }
    }

    /**
     * The cached signed-in user, or null when there is none; callers throw or return on null.
     */
    private fun user(): User? = UserCacheSingletonImpl.INSTANCE.get()

    /**
     * Prefers the local id and falls back to chat id and message id. For example, local id "abc"
     * gives "abc", while a missing, empty or "null" local id in chat 5 with id -12 gives "5.-12".
     */
    private fun key(message: MessageEntity): String =
        message.localId?.takeIf { it.isNotEmpty() && it != "null" } ?: "${message.chatId}.${message.id}"

    /**
     * Updates the message in its own chat's store.
     */
    private fun store(message: MessageEntity) = MessagesManager.obtain(message.chatId).messages?.update(message, true)

    /**
     * Builds a message that is not yet on the server. It throws IllegalStateException when no user
     * is cached.
     */
    private fun newMessage(chatId: Long, text: String?, replyID: Long?): MessageEntity {

        val user = user() ?: throw IllegalStateException("Null user instance")
        val accountId = user.accountID?.toLongOrNull()
        val pending = UUID.randomUUID().toString()
        val message = MessageEntity()

        // Each call goes one lower, starting below minus the start time in milliseconds, so local
        // ids stay negative and unique within the process.
        message.id = localIds.decrementAndGet()
        message.chatId = chatId
        message.setText(text)
        // Only a positive reply id becomes a quote; 0 or -3 gives none.
        message.quote = replyID?.takeIf { it > 0 }
        // Both account ids are the current user's, which is what markMessageAsRead checks to skip
        // the user's own messages.
        message.accountId = accountId
        message.contactAccountId = accountId
        // The same random UUID serves as the local id used by key() and as the pending id.
        message.localId = pending
        message.pendingId = pending
        message.dateCreated = Date()
        message.setSending(true)

        return message
    }

    /**
     * Where MessageViewHolder looks for a downloaded share.
     */
    private fun storageFile(share: FileShareEntity): File {

        // Audio and other shares use different directories and names, so both steps below depend
        // on this flag.
        val audio = share.isAudioMessage()
        // Throws IOException when external storage is unavailable; downloadCallback then reports
        // the download as failed.
        val dir = ContextProviderImpl.INSTANCE.context.getExternalFilesDir(
            if (audio) Environment.DIRECTORY_PODCASTS else Environment.DIRECTORY_DOWNLOADS
        ) ?: throw IOException("Storage directory is unavailable")

        return File(dir, if (audio) "${share.key}.m4a" else share.getStorageFilename())
    }

    private fun mimeType(file: File): String {

        // The type comes only from the file name's extension; with no known extension it falls
        // back to application/unknown.
        val extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/unknown"
    }

    /**
     * Turns each invitee into PendingContact JSON and joins them with SEPARATOR, so two invitees
     * give "{...}!!!{...}".
     */
    private fun pendingContacts(invitees: Set<PhonebookInvitee>): String {

        val gson = Gson()

        return invitees.joinToString(SEPARATOR) {

            gson.toJson(PendingContact(it.email, it.firstname, it.lastname, it.sms))
        }
    }

    /**
     * The message is put in sending before SIPManager gets it, so isSending and getSendingItem see
     * it at once.
     */
    private fun send(message: MessageEntity, callback: OnObtain<Boolean>?) {

        sending[key(message)] = message
        sipManager.sendMessage(message, MessageSendCallback(host, message.getText(), callback ?: sendLog))
    }

    /**
     * Finishes a text send. It removes the message from sending and sets the failed flag to the
     * opposite of delivered.
     */
    private fun onSent(message: MessageEntity, delivered: Boolean) {

        sending.remove(key(message))
        message.setSending(false)
        message.setFailed(!delivered)

        if (delivered) {

            val manager = SekurDataManager.obtain()
            // previousId is compared with the current id to decide whether an older entry must go.
            val previous = message.previousId

            // The server id replaces the local one
            if (previous != null && previous != message.id) {

                manager.deleteMessage(message.chatId, previous, true)
            }

            // Stored only after the old entry is removed, then announced.
            manager.putNewMessage(message, true)
            fanOut.onMessageSent(message)

        } else {

            // A failed message stays stored with its failed flag so resendMessage can try it
            // again.
            store(message)
            fanOut.onMessageFailed(message)
        }
    }

    /**
     * Starts a share upload. The caller's callback gets the message on success, or an error on
     * failure.
     */
    private fun upload(message: MessageEntity, share: FileShareEntity, callback: OnObtain<MessageEntity>?) {

        uploading[key(message)] = message

        val done = object : OnObtain<Boolean> {

            override fun onCompleted(data: Boolean?) {

                // Only true counts as an upload; false or null fails with the share's file name.
                if (data == true) {

                    callback?.onCompleted(message)

                } else {

                    callback?.onFailure(IOException("Upload failed: ${share.filename}"))
                }
            }

            override fun onFailure(error: Throwable) {

                callback?.onFailure(error)
            }
        }

        // The file name is given to MessageSendCallback where send() gives the message text.
        sipManager.uploadMessage(message, share, MessageSendCallback(host, share.filename, done))
    }

    /**
     * Finishes a share upload, removing the message from both upload maps whatever the outcome.
     */
    private fun onUploaded(message: MessageEntity, uploaded: Boolean) {

        val key = key(message)

        uploading.remove(key)
        uploadCalls.remove(key)
        message.setSending(false)
        message.setFailed(!uploaded)

        if (!uploaded) {

            store(message)
            // Reports how many attempts have started for this share, or 1 when none were counted.
            fanOut.onUploadFailed(message, uploadAttempts[key] ?: 1L)

            return
        }

        // The attempt count is kept after a failure and dropped only here.
        uploadAttempts.remove(key)
        fanOut.onUploadSent(message)

        // The server's copy of the share replaces the local one
        message.id?.takeIf { it < 0 }?.let { localId ->

            SekurDataManager.obtain().deleteMessage(message.chatId, localId, true)
            // Both the local message and its share are removed under the negative id. Only ids
            // still below zero are touched.
            SekurDataManager.obtain().obtain()?.shares?.delete(localId, "Messaging.onUploaded", false)
        }

        // Paging stores the server's share with its message, as opening the chat does
        ChatsRepositorySingletonImpl.INSTANCE.pageMessages(false, message.chatId, "Messaging.onUploaded", 0, pageLog)
    }

    /**
     * Shared path for both sendFileShare overloads, run through exec. Every failure, including one
     * from source, is recorded and sent to callback.onFailure instead of being thrown.
     */
    private fun shareFile(
        chat: ChatEntity?,
        callback: OnObtain<MessageEntity>?,
        onOfflineAction: MessageSendingOfflineAction?,
        source: () -> Pair<File, String?>
    ) = exec {

        try {

            // The chat check comes before source runs, so no URI is copied when the chat is
            // missing.
            val chatId = chat?.id ?: throw IllegalArgumentException("No chat to share the file in")
            val (file, type) = source()

            if (!file.exists()) {

                throw IllegalArgumentException("File does not exist: ${file.absolutePath}")
            }

            // The message text is the file's name, and a share never has a quote.
            val message = newMessage(chatId, file.name, null)
            val localId = message.id ?: 0L
            val share = FileShareEntity()

            message.setFileShare(true)

            // The share takes the message's negative local id both as its own id and as its
            // message id, so onUploaded can delete both under one id.
            share.setId(localId)
            share.setMessageId(localId)
            share.setChatId(chatId)
            share.file = file
            share.size = file.length()
            share.filename = file.name
            share.fileShareId = message.pendingId // putShare marks the message a share only with an id
            // A type from the content resolver wins; otherwise it is guessed from the extension.
            share.mimeType = type ?: mimeType(file)

            // Same offline rule as sendMessage: with an offline action the message goes only to
            // it, without being stored; otherwise it is stored as failed.
            if (NetworkUtil.isOffline()) {

                message.setSending(false)

                if (onOfflineAction != null) {

                    onOfflineAction.onOffline(localId, message)

                    return@exec
                }

                message.setFailed(true)
            }

            // Stored and announced before the upload starts, so listeners can show it at once.
            SekurDataManager.obtain().putShare(message, share, true)
            fanOut.onMessageCreated(message)

            if (message.isFailed()) {

                fanOut.onMessageFailed(message)
                // The callback hears of an offline failure at once, since no upload is started.
                callback?.onFailure(IOException("Offline"))

            } else {

                upload(message, share, callback)
            }

        } catch (e: Exception) {

            recordException(e)
            callback?.onFailure(e)
        }
    }

    /**
     * Copies a content or file URI into the cache, since the upload removes its file afterwards.
     */
    private fun copyToCache(uri: Uri): Pair<File, String?> {

        // Copies the content into a fresh cache directory and returns the copy with the resolver's
        // MIME type.
        val context = ContextProviderImpl.INSTANCE.context
        val resolver = context.contentResolver
        var name: String? = null

        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {

            if (it.moveToFirst()) {

                // Only the last path component of the display name is kept, and "." or ".." are
                // rejected, so the copy cannot leave its directory.
                name = it.getString(0)?.let { n -> File(n).name.takeIf { s -> s != ".." && s != "." } }
            }
        }

        // A random directory per copy keeps two files with the same name apart.
        val dir = File(context.cacheDir, "shares/${UUID.randomUUID()}")
        // Falls back to the URI's last path segment, and then to "file".
        val file = File(dir, name ?: uri.lastPathSegment ?: "file")

        dir.mkdirs()

        (resolver.openInputStream(uri) ?: throw IOException("Cannot read: $uri")).use { input ->

            file.outputStream().use { input.copyTo(it) }
        }

        return file to resolver.getType(uri)
    }

    override fun register(callback: MessagingCallback?) {

        // A null callback is ignored.
        callback?.let { subscribers.add(it) }
    }

    override fun unregister(callback: MessagingCallback?) {

        callback?.let { subscribers.remove(it) }
    }

    override fun subscribersCount() = subscribers.size

    /**
     * Creates a chat with the given account ids; an empty or null set is reported as an error
     * without a request.
     */
    override fun createChat(userIds: Set<Long>?) {

        if (userIds.isNullOrEmpty()) {

            fanOut.onCreateChatError(IllegalArgumentException("No contacts for the chat"))

            return
        }

        val uuid = UUID.randomUUID()

        // The ids joined with SEPARATOR go where invitee chats pass their contacts, so {3, 8}
        // gives "3!!!8". The same UUID is passed both as a UUID and as text.
        sipManager.createChat(userIds, chatCreated, userIds.joinToString(SEPARATOR), uuid, uuid.toString())
    }

    /**
     * A null id becomes a null set and so ends in the no-contacts error.
     */
    override fun createChat(userId: Long?) = createChat(userId?.let { setOf(it) })

    override fun createSMSChat(contacts: Set<PhonebookInvitee>?) = createInviteesChat(contacts, sipManager::createSMSChat)

    override fun createEmailChat(contacts: Set<PhonebookInvitee>?) = createInviteesChat(contacts, sipManager::createEmailChat)

    /**
     * Common path for SMS and email chats, which differ only in the SIPManager method passed in as
     * create.
     */
    private fun createInviteesChat(contacts: Set<PhonebookInvitee>?,
                                   create: (Set<PhonebookInvitee>, ChatCreateCallback, String, UUID, String) -> Unit) {

        if (contacts.isNullOrEmpty()) {

            fanOut.onCreateChatError(IllegalArgumentException("No invitees for the chat"))

            return
        }

        val uuid = UUID.randomUUID()

        // Invitees travel as their JSON joined by SEPARATOR.
        create(contacts, chatCreated, pendingContacts(contacts), uuid, uuid.toString())
    }

    override fun isSending() = sending.isNotEmpty()

    override fun isDownloading() = downloading.isNotEmpty()

    override fun isUploading() = uploading.isNotEmpty()

    /**
     * A null message or id reads as not downloading.
     */
    override fun isDownloading(message: MessageEntity?) = message?.id?.let { downloading.contains(it) } ?: false

    /**
     * Success is only logged here. On failure the listeners get the locally cached chat list, but
     * only when invokeCachedOnMiss is set.
     */
    override fun getChatList(invokeCachedOnMiss: Boolean) = getChatList(object : OnObtain<List<ChatEntity>> {

        override fun onCompleted(data: List<ChatEntity>?) = Console.log("$TAG Chat list :: Count = ${data?.size}")

        override fun onFailure(error: Throwable) {

            if (invokeCachedOnMiss) {

                fanOut.onChatListReceived(SekurDataManager.obtain().get())
            }
        }
    })

    override fun getChatList(callback: OnObtain<List<ChatEntity>>) = exec {

        // Built before the try so that a missing user or a throwing executor still reaches the
        // same failure path.
        val apiCallback = ChatListApiCallback(host, callback)

        try {

            val user = user() ?: throw IllegalStateException("Null user instance")

            executor.execute(ApiOperation(chatListOperation, ApiFunction.OBTAIN_CHATS), user.sipUsername, apiCallback)

        } catch (e: Exception) {

            apiCallback.onFailure(e)
        }
    }

    /**
     * Fetches one chat, stores it, and announces the stored entity rather than the raw response.
     */
    override fun getChatDetails(chatId: Long) = exec {

        val callback = object : ApiCallback {

            override fun <RES> onSuccess(result: RES) {

                // Any result that is not a Chat goes through this callback's own failure path.
                if (result !is Chat) {

                    onFailure(IllegalStateException("Invalid data received"))

                    return
                }

                SekurDataManager.obtain().put(result, true, object : OnObtain<ChatEntity> {

                    override fun onCompleted(data: ChatEntity?) {

                        // A null stored entity is reported as an error rather than passed on.
                        if (data != null) {

                            fanOut.onChatDetailsReceived(data)

                        } else {

                            fanOut.onChatDetailsError(IllegalStateException("Chat $chatId has not been stored"))
                        }
                    }

                    override fun onFailure(error: Throwable) = fanOut.onChatDetailsError(error)
                })
            }

            override fun onFailure(t: Throwable) = fanOut.onChatDetailsError(t)
        }

        try {

            val user = user() ?: throw IllegalStateException("Null user instance")

            executor.execute(
                ApiOperation(UUID(chatId, chatId), ApiFunction.OBTAIN_CHAT_DETAILS),
                ChatDetailsRequest(user.sipUsername, chatId),
                callback
            )

        } catch (e: Exception) {

            callback.onFailure(e)
        }
    }

    /**
     * The first three overloads fill the unused callback or offline action with null.
     */
    override fun sendMessage(chat: ChatEntity?, message: String?, replyID: Long?) =
        sendMessage(chat, message, replyID, null, null)

    override fun sendMessage(
        chat: ChatEntity?, message: String?, replyID: Long?, onOfflineAction: MessageSendingOfflineAction?
    ) = sendMessage(chat, message, replyID, null, onOfflineAction)

    override fun sendMessage(chat: ChatEntity?, message: String?, replyID: Long?, callback: OnObtain<Boolean>?) =
        sendMessage(chat, message, replyID, callback, null)

    /**
     * Offline, the message goes to onOfflineAction only (to be queued), or without one it is
     * stored as failed.
     */
    override fun sendMessage(
        chat: ChatEntity?,
        message: String?,
        replyID: Long?,
        callback: OnObtain<Boolean>?,
        onOfflineAction: MessageSendingOfflineAction?
    ): MessageEntity {

        // Throws instead of reporting when the chat or its id is missing; newMessage also throws
        // when no user is cached.
        val chatId = chat?.id ?: throw IllegalArgumentException("No chat to send the message to")
        val entity = newMessage(chatId, message, replyID)

        // Without an offline action, an offline message is still stored and announced, then
        // reported failed with callback.onCompleted(false).
        if (NetworkUtil.isOffline()) {

            entity.setSending(false)

            if (onOfflineAction != null) {

                // A missing id is passed on as 0.
                onOfflineAction.onOffline(entity.id ?: 0, entity)

                return entity
            }

            entity.setFailed(true)
        }

        // Stored and announced before sending, so listeners see the message while it is in flight.
        SekurDataManager.obtain().putNewMessage(entity, true)
        fanOut.onMessageCreated(entity)

        if (entity.isFailed()) {

            fanOut.onMessageFailed(entity)
            callback?.onCompleted(false)

        } else {

            send(entity, callback)
        }

        // Returned whatever the path, so the caller holds the message that listeners will receive.
        return entity
    }

    /**
     * Blocks for up to 60 seconds. success starts false and is returned as it stands when the wait
     * ends, including after a timeout.
     */
    override fun sendMessageSync(chat: ChatEntity?, message: String?, replyID: Long?): Boolean {

        val success = AtomicBoolean()
        val latch = CountDownLatch(1, "Messaging.sendMessageSync")

        sendMessage(chat, message, replyID, SendCompletionCallback(host, success, latch))

        if (!latch.await(60, TimeUnit.SECONDS)) {

            Console.warning("$TAG Sending :: TIMEOUT")
        }

        return success.get()
    }

    override fun getSendingItem(chat: ChatEntity?): MessageEntity? {

        val chatId = chat?.id ?: return null

        // Text sends are checked before uploads; within each map the first match in iteration
        // order wins.
        return sending.values.firstOrNull { it.chatId == chatId } ?: uploading.values.firstOrNull { it.chatId == chatId }
    }

    override fun sendFileShare(chat: ChatEntity?, filePath: String?, callback: OnObtain<MessageEntity>?) =
        sendFileShare(chat, filePath, callback, null)

    override fun sendFileShare(
        chat: ChatEntity?,
        filePath: String?,
        callback: OnObtain<MessageEntity>?,
        onOfflineAction: MessageSendingOfflineAction?
    ) = shareFile(chat, callback, onOfflineAction) {

        // A null path throws inside source, so shareFile reports it to the callback.
        File(filePath ?: throw IllegalArgumentException("No file to share")) to null
    }

    override fun sendFileShare(chat: ChatEntity?, filePath: Uri?, callback: OnObtain<MessageEntity>?) =
        sendFileShare(chat, filePath, callback, null)

    override fun sendFileShare(
        chat: ChatEntity?,
        filePath: Uri?,
        callback: OnObtain<MessageEntity>?,
        onOfflineAction: MessageSendingOfflineAction?
    ) = shareFile(chat, callback, onOfflineAction) {

        // The URI's content is copied first, since the upload removes its file once done.
        copyToCache(filePath ?: throw IllegalArgumentException("No file to share"))
    }

    /**
     * Blocks for up to 15 minutes and returns true only when the upload callback completed. No
     * offline action is passed, so an offline share fails at once instead of waiting.
     */
    override fun sendFileShareSync(chat: ChatEntity?, filePath: String?): Boolean {

        val success = AtomicBoolean()
        val latch = CountDownLatch(1, "Messaging.sendFileShareSync")

        sendFileShare(chat, filePath, object : OnObtain<MessageEntity> {

            override fun onCompleted(data: MessageEntity?) {

                success.set(true)
                latch.countDown()
            }

            override fun onFailure(error: Throwable) {

                latch.countDown()
            }
        })

        if (!latch.await(15, TimeUnit.MINUTES)) {

            Console.warning("$TAG File share :: TIMEOUT")
        }

        return success.get()
    }

    /**
     * Only others' messages are marked; the server tells their senders.
     */
    override fun markMessageAsRead(message: MessageEntity?, fromDownload: Boolean) {

        val id = message?.id ?: return
        val user = user() ?: return

        // Skips local ids (0 or below), messages already read, and messages whose account id is
        // the current user's.
        if (id <= 0 || message.isRead() || message.accountId == user.accountID?.toLongOrNull()) {

            return
        }

        val date = Date()
        val callback = MarkReadCallback(host)

        // The message and the local store are marked before the server request, so the read state
        // shows even if that request fails.
        message.setRead(true)
        message.dateRead = date

        SekurDataManager.obtain().markMessageAsRead(message.chatId, id, date, true)

        try {

            // The chat id and message id form the operation UUID, for example UUID(7, 42).
            executor.execute(
                ApiOperation(UUID(message.chatId, id), ApiFunction.MARK_MESSAGE_AS_READ),
                MarkMessageAsRead(user.sipUsername, message.chatId, id),
                callback
            )

        } catch (e: Exception) {

            callback.onFailure(e)
        }

        // Announced whether or not execute threw.
        fanOut.onMessageMarked(message, fromDownload)
    }

    override fun download(message: MessageEntity?) {

        val id = message?.id ?: return

        // A second request for an id already downloading is logged and dropped.
        if (!downloading.add(id)) {

            Console.warning("$TAG Download :: Already downloading :: Message Id = $id")

            return
        }

        sipManager.downloadShare(message, downloadCallback)
    }

    /**
     * A running upload is cancelled and then reported as failed by SIPManager.
     */
    override fun abortUpload(message: MessageEntity?) {

        // Does nothing for a null message.
        message ?: return

        message.setAborted(true)
        message.setSending(false)
        store(message)

        // Cancels and forgets the registered call; if none is registered yet, onMessageUploadReady
        // cancels it when it arrives.
        uploadCalls.remove(key(message))?.cancel()
    }

    override fun getRegionsList(code: String?) = exec {

        val callback = RegionsApiCallback(host)

        try {

            // A null code is sent as an empty string.
            executor.execute(ApiOperation(regionsOperation, ApiFunction.OBTAIN_REGIONS), code ?: "", callback)

        } catch (e: Exception) {

            callback.onFailure(e)
        }
    }

    /**
     * A copy, so later changes to the host's list do not reach the caller.
     */
    override fun getCachedRegions(): List<Region> = ArrayList(host.regionsList)

    /**
     * A message not yet on the server is only removed locally.
     */
    override fun deleteMessage(chat: ChatEntity?, message: MessageEntity?) {

        if (message == null) {

            fanOut.onMessageDeletionFailed(IllegalArgumentException("No message to delete"))

            return
        }

        // Falls back to the message's own chat id when the chat is missing.
        val chatId = chat?.id ?: message.chatId

        // Flagged before the background work, so the caller's object already reads as deleted.
        message.deleted = 1

        exec {

            val id = message.id ?: 0L

            // Local ids and missing ids (read as 0) are removed only from the store and reported
            // as deleted at once.
            if (id <= 0) {

                SekurDataManager.obtain().deleteMessage(chatId, id, true)
                fanOut.onMessageDeleted(true)

                return@exec
            }

            // The deleted flag is stored before the server is asked, so the local state changes
            // even if the request fails.
            store(message)

            val callback = MessageDeletionCallback(host)

            try {

                val user = user() ?: throw IllegalStateException("Null user instance")
                // The request carries this device's id along with the user, chat and message.
                val deviceId = Util.getDeviceId(ContextProviderImpl.INSTANCE.context)

                executor.execute(
                    ApiOperation(UUID(chatId, id), ApiFunction.DELETE_MESSAGE),
                    MessageDeletionRequest(user.sipUsername, deviceId, chatId, id),
                    callback
                )

            } catch (e: Exception) {

                callback.onFailure(e)
            }
        }
    }

    /**
     * Throws AlreadySendingMessageException while the share is still uploading, and
     * IllegalArgumentException when there is nothing to send again.
     */
    override fun resendMessage(chat: ChatEntity?, message: MessageEntity?, fileEntity: FileShareEntity?) {

        if (chat == null || message == null) {

            throw IllegalArgumentException("No chat or message to send again")
        }

        // The same key the first send used, so the in-flight checks find that attempt.
        val key = key(message)

        if (message.isFileShare()) {

            // While the same share is uploading, a second upload is refused by throwing.
            if (uploading.containsKey(key)) {

                throw AlreadySendingMessageException()
            }

            val file = fileEntity?.file

            // The file must still exist on disk, since the upload reads it again.
            if (fileEntity == null || file == null || !file.exists()) {

                throw IllegalArgumentException("The file of the share is no longer available")
            }

            // The abort and failed flags are cleared and sending set before storing, so listeners
            // reading the store see a fresh attempt.
            message.setAborted(false)
            message.setFailed(false)
            message.setSending(true)
            store(message)

            // No callback is given, so only the listeners hear the result.
            upload(message, fileEntity, null)

        } else {

            // Unlike shares, a text message already in flight is only logged and ignored, without
            // an exception.
            if (sending.containsKey(key)) {

                Console.warning("$TAG Sending :: Already sending :: Key = $key")

                return
            }

            message.setFailed(false)
            message.setSending(true)
            store(message)

            // A null callback makes send() use sendLog.
            send(message, null)
        }
    }
}
