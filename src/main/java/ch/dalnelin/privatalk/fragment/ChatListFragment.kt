/*
 * Shows the user's chats as a searchable, sortable list with swipe-to-refresh, a per-chat action
 * sheet and a create-chat button, and reacts to chat, message, presence and file-share broadcasts
 * while its view exists. The adapter is built lazily by adapter(). It reads the search text
 * through getQuery and orders chat IDs through sortFilter, which builds a ChatComparator from the
 * order and criteria held in the companion object. Most updates go through reSet, then refresh,
 * then the adapter's data wrapper, and a check run 2500 ms later chooses between showing the list
 * and showing the no-chats label. The first-load spinner state (start time, completion flag, 1500
 * ms minimum, 15000 ms cap) also lives in the companion object, so every instance shares it.
 * Receivers and the messaging callback are registered in onCreateView and released in
 * onDestroyView and onDestroy, and the paused flag mutes several refresh paths between onPause and
 * onResume.
 */
package ch.dalnelin.privatalk.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.activity.SekurActivity
import ch.dalnelin.privatalk.activity.dialog.ChatAliasDialog
import ch.dalnelin.privatalk.activity.dialog.ChatAliasDialogCallback
import ch.dalnelin.privatalk.activity.message.MessageListActivity
import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.FileShareDescriptor
import ch.dalnelin.privatalk.commons.data.FileShareEntity
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.Region
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.data.storage.SekurData
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatCreatedBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.ChatsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.feature.chat.impl.DeleteChatsBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.FileShareBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageDeleteBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.MessageReadBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.impl.RemoveFromChatBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.chat.list.impl.ChatComparator
import ch.dalnelin.privatalk.commons.feature.contact.ContactsRepository
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.loading.DataLoadingManager
import ch.dalnelin.privatalk.commons.message.Messaging
import ch.dalnelin.privatalk.commons.message.MessagingCallback
import ch.dalnelin.privatalk.commons.receivers.PresenceBroadcastReceiver
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback
import ch.dalnelin.privatalk.commons.sip.data.FileShareNotification
import ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification
import ch.dalnelin.privatalk.commons.sip.data.MessageNotification
import ch.dalnelin.privatalk.commons.sip.data.MessageReadNotification
import ch.dalnelin.privatalk.commons.sip.data.PresenceNotification
import ch.dalnelin.privatalk.commons.sip.data.RemovedFromChatNotification
import ch.dalnelin.privatalk.commons.util.Const
import ch.dalnelin.privatalk.commons.util.NetworkUtil
import ch.dalnelin.privatalk.fcm.SekurFcmServiceInbox
import ch.dalnelin.privatalk.feature.chat.ChatListAdapter
import ch.dalnelin.privatalk.feature.chat.ChatListWrapper
import ch.dalnelin.privatalk.navigation.Navigator
import ch.dalnelin.privatalk.util.DialogFactory
import ch.dalnelin.privatalk.util.RegionUtil
import ch.dalnelin.privatalk.util.RingtoneUtil

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.execution.TaskExecutor
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.log
import com.dalrovia.commons.extensions.onUI
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.toast
import com.dalrovia.commons.extensions.yieldWhile
import com.dalrovia.commons.filtering.FilterAsync
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.Obtain
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.ui.CollectionView
import com.dalrovia.commons.ui.CollectionViewLayoutManager

import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Besides the broadcast callbacks, it implements the adapter's callbacks: a row tap arrives in
 * openChat and a request for the action sheet arrives in showBottomSheetFor.
 */
class ChatListFragment : BaseFragment(),
    ChatCreatedBroadcastReceiver.Callbacks,
    DeleteChatsBroadcastReceiver.Callbacks,
    MessageBroadcastReceiver.Callbacks,
    MessageDeleteBroadcastReceiver.Callbacks,
    MessageReadBroadcastReceiver.Callbacks,
    FileShareBroadcastReceiver.Callbacks,
    PresenceBroadcastReceiver.Callbacks,
    ChatListAdapter.Callbacks,
    RemoveFromChatBroadcastReceiver.Callbacks {

    /**
     * Both onMessageArrived and onFileShareArrived queue their work here, so the duplicate check
     * and the sound or snackbar for a notification run on this executor rather than on the
     * caller's thread.
     */
    private val messageArrivalExecutor = TaskExecutor.instantiate(1)

    /**
     * Switches to newest-activity-first sorting and, when given a positive chat ID, opens that
     * chat at once. It does not call reSet, so the visible order changes only on the next refresh.
     * With the default 0 only the sort parameters change. When the fragment has no activity,
     * nothing is opened and the sort change still stays in effect.
     */
    fun applySortByActivity(chatId: Long = 0L) {

        Console.log(
            "ChatListFragment :: Applying sort by activity (LAST_MESSAGE_TIME DESC) from notification for chat $chatId"
        )

        setSortingParameters(
            order = ChatComparator.Order.DESC,
            criteria = ChatComparator.Criteria.LAST_MESSAGE_TIME
        ) {

            Console.log("ChatListFragment :: Sort by activity applied successfully")

            if (chatId > 0L) {

                // Open the chat directly, without refreshing the data
                Console.log(
                    "ChatListFragment :: Opening MessageListActivity directly for notification chat $chatId (avoiding data refresh)"
                )

                val context = activity
                if (context != null) {
                    val intent = Intent(
                        context,
                        MessageListActivity::class.java
                    )
                    intent.putExtra(Const.CHAT_ID, chatId)
                    // NEW_TASK allows starting from any context, and SINGLE_TOP reuses an instance
                    // that is already on top instead of stacking a second copy.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    context.startActivity(intent)
                    Console.log("ChatListFragment :: MessageListActivity opened successfully for chat $chatId")
                }
            }
        }
    }

    /**
     * These view references are filled in onCreateView. adapter() may also look up listView and
     * search from the fragment view if they are still null.
     */
    private var listView: CollectionView? = null
    private var loadingLabel: View? = null
    private var search: SearchView? = null
    private var newChatButton: FloatingActionButton? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var noChatsTextView: TextView? = null

    /**
     * A new bottom sheet is created on every showBottomSheetFor call, and this field always points
     * at the latest one. The alias callback and onDestroy dismiss it through this field.
     */
    private var aliasDialog: ChatAliasDialog? = null
    private var bottomSheetDialog: BottomSheetDialog? = null

    /**
     * Cache for manager(). It stays null while SekurDataManager.obtain() keeps failing, so every
     * manager() call tries again.
     */
    private var manager: SekurDataManager? = null

    /**
     * Currently loaded adapter.
     */
    private var chatListAdapter: ChatListAdapter? = null

    /**
     * Set in onPause and cleared at the start of onResume. While true, checkIfChatListIsEmpty,
     * onMessageRead and messageReceivedReceiver do nothing.
     */
    private var paused: Boolean = false

    /**
     * Currently visible "created" dialog (if any).
     */
    private var dialog: CreateChatDialog? = null

    /**
     * Written only by filterChatList and read through getQuery, so the adapter always sees the
     * latest search text when it is notified.
     */
    private var queryString = ""

    companion object {

        /**
         * Companion fields are shared by all instances and survive recreation of the fragment.
         * getComparator and the adapter's criteria lambda read them on each use, and
         * setSortingParameters writes them.
         */
        private var ORDER = ChatComparator.Order.DESC

        private var CRITERIA = ChatComparator.Criteria.LAST_MESSAGE_TIME

        /**
         * Log tag.
         */
        val TAG = "Home :: Chat list fragment ::"

        /**
         * Volatile because the delayed runnables and the timeout read and write it. Once true it
         * stays true for every later instance, so later onCreateView calls skip the minimum-time
         * and timeout logic.
         */
        @Volatile
        private var isInitialLoadComplete = false

        /**
         * Zero means the timer has not started. onCreateView starts it on the first load, and
         * showProgress starts it when still zero. hideProgressInner compares against it.
         */
        private var initialLoadStartTime = 0L
        /**
         * Both limits are in milliseconds. A load that ends early is padded up to 1500 ms of
         * spinner, and the safety timeout in onCreateView forces completion after 15000 ms.
         */
        private const val MIN_LOAD_TIME = 1500L
        private const val MAX_LOAD_TIME = 15000L

        /**
         * Each completion point (the delayed runnable, the immediate branch in hideProgressInner,
         * and the timeout) runs every entry in order and then clears the list, so each entry runs
         * at most once.
         */
        private val loadCompleteCallbacks = mutableListOf<() -> Unit>()

        /**
         * Static entry point that forwards to the instance's private opener. Its delay value goes
         * into the pendingId parameter.
         */
        fun openMessagesList(fragment: ChatListFragment, onOpen: () -> Unit, chatId: Long, show: Boolean, delay: Long) =
            fragment.openMessagesListActivityOpenMessagesList(fragment, onOpen, chatId, show, delay)

        fun openMessagesListFail(fragment: ChatListFragment) = fragment.openMessagesListActivityFail(fragment)
    }

    /**
     * Returns the cached manager, or tries SekurDataManager.obtain() once and caches the result. A
     * throwing obtain is recorded and returns null, which leaves the cache empty for the next
     * call.
     */
    fun manager(): SekurDataManager? {

        var manager = manager

        if (manager != null) {
            return manager
        }

        try {

            manager = SekurDataManager.obtain()
            this.manager = manager
        }
        catch (e: Throwable) {

            recordException(e)
        }

        return manager
    }

    /**
     * Each receiver is given this fragment as its Callbacks target. All seven are registered in
     * onCreateView and unregistered in onDestroyView.
     */
    private val messageBroadcastReceiver = MessageBroadcastReceiver(this)
    private val presenceBroadcastReceiver = PresenceBroadcastReceiver(this)
    private val fileShareBroadcastReceiver = FileShareBroadcastReceiver(this)
    private val deleteChatsBroadcastReceiver = DeleteChatsBroadcastReceiver(this)
    private val chatCreatedBroadcastReceiver = ChatCreatedBroadcastReceiver(this)
    private val messageDeleteBroadcastReceiver = MessageDeleteBroadcastReceiver(this)
    private val removeFromChatBroadcastReceiver = RemoveFromChatBroadcastReceiver(this)
    private val contactsRepository: ContactsRepository = ContactsRepositorySingletonImpl.INSTANCE

    /**
     * Matches the action string exactly, and only schedules an empty-list check while the fragment
     * is not paused. It is registered through BaseActivity.doRegisterReceiver and unregistered in
     * onDestroy.
     */
    private val messageReceivedReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent?.action == "MessageHandlerImpl.ACTION_MESSAGE_RECEIVED") {

                if (!paused) {

                    checkIfChatListIsEmpty(
                        "messageReceivedReceiver(chatListFragment)"
                    )
                }
            }
        }
    }

    private val sortingTag = "Sorting :: Chat list ::"

    /**
     * Combined sort-filter.
     */
    private val sortFilter = object : FilterAsync<Long> {

        override fun filter(
            from: String,
            what: CopyOnWriteArraySet<Long>,
            callback: OnObtain<Boolean>
        ) {

            val logLine = "$sortingTag :: From='$from' ::"

            Console.log("$logLine START")

            // The first lambda handles a throw from the body, so a crash inside the sort still
            // answers the caller with false.
            exec({ e ->

                recordException(e)
                callback.onCompleted(false)

            }) {

                Console.log("$logLine Sorting")

                sort(
                    what = what,
                    callback = object : OnObtain<Boolean> {

                        override fun onCompleted(data: Boolean) {

                            Console.log("$logLine END")

                            callback.onCompleted(data)
                        }

                        override fun onFailure(error: Throwable) {

                            recordException(error)
                            callback.onCompleted(false)
                        }
                    }
                )
            }
        }
    }

    /**
     * Sort-filters to use.
     */
    private val sortFilters = listOf(sortFilter)

    /**
     * Obtain the current adapter "query".
     */
    private val getQuery = object : Obtain<String> {

        override fun obtain(): String {

            return queryString
        }
    }

    /**
     * Builds the adapter once and caches it. It returns null when there is no BaseActivity host or
     * when the list view cannot be found, for example before onCreateView. Attaching the adapter
     * and layout manager is posted through onUI, so the returned adapter may not be on screen yet.
     * That posted block also schedules the delayed empty-list check.
     */
    private fun adapter(): ChatListAdapter? {

        chatListAdapter?.let {

            return it
        }

        if (activity != null && activity is BaseActivity) {

            if (listView == null) {

                listView = view?.findViewById(R.id.fragment_chat_list_collection_view)
            }

            if (search == null) {

                search = view?.findViewById(R.id.fragment_chat_list_filter)
            }

            if (listView != null) {

                val query = getQuery
                val filters = sortFilters
                val baseActivity = activity as BaseActivity

                val adapter = ChatListAdapter(
                    baseActivity,
                    this,
                    query,
                    filters
                ) { callback ->

                    callback.onCompleted(CRITERIA)
                }

                chatListAdapter = adapter

                // Stable IDs are turned on before the adapter is attached, which lets the list
                // keep each row bound to its chat ID across data-set changes.
                adapter.setHasStableIds(true)

                activity?.onUI {

                    val layoutManager = CollectionViewLayoutManager(

                        listView?.context
                    )

                    // With no item animator, notifyDataSetChanged and re-sorts redraw rows without
                    // change animations.
                    listView?.itemAnimator = null
                    listView?.layoutManager = layoutManager

                    listView?.adapter = chatListAdapter

                    checkIfChatListIsEmpty("init")
                }

                return adapter
            }
        }

        return null
    }

    /**
     * Calls adapter(), so it may create and attach the adapter as a side effect. It returns null
     * when no adapter can be built.
     */
    private fun data(): ChatListWrapper? {

        val adapter = adapter()

        adapter?.let {

            return it.data()
        }

        return null
    }

    /**
     * Re-set data.
     */
    private fun reSet(runnable: Runnable) {

        activity?.let { activity ->

            if (!activity.isFinishing) {

                refresh("reSet", runnable)
            }
        }
    }

    /**
     * Receiver (local, to receive refresh chat list request).
     */
    private val chatRefreshReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {

            Console.log("ChatRefreshReceiver :: onReceive")

            if (intent?.action == Const.BROADCAST_REFRESH_CHATS) {

                exec {

                    if (NetworkUtil.isOffline()) {

                        Console.log("Offline ...")

                        activity?.onUI {

                            swipeRefreshLayout?.isRefreshing = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Success and failure both dismiss the action sheet if one exists. The alias itself is not
     * applied here.
     */
    private val chatAliasDialogCallback = object : ChatAliasDialogCallback {

        override fun onSuccess(name: String) {

            bottomSheetDialog?.let {

                bottomSheetDialog?.dismiss()
            }
        }

        override fun onFailure() {

            bottomSheetDialog?.let {

                bottomSheetDialog?.dismiss()
            }
        }
    }

    /**
     * Stores the new query, then on the list's message queue tells the adapter to rebind. If the
     * notify throws IndexOutOfBoundsException, the error is recorded and the adapter is
     * re-attached, which forces a full rebind. When listView is null the post never happens, but
     * the query is still saved.
     */
    private fun filterChatList(queryString: String) {

        Console.log("Filter chat list :: Query='$queryString'")

        this.queryString = queryString

        listView?.post {

            try {

                adapter()?.notifyDataSetChanged()
            } catch (e: IndexOutOfBoundsException) {

                recordException(e)
                adapter()?.let {
                    listView?.adapter = it
                }
            }
        }
    }

    /**
     * Notify the chat list.
     */
    private fun refresh(from: String, runnable: Runnable) {

        val fromText = "Refresh :: From = '$from'"

        Console.log("$fromText START")

        val f = "refresh(from='$from')"

        data()?.let { data ->
            data.refresh(f, sortFilters) { _, _ ->

                runnable.run()
            }
        }
    }

    /**
     * Only a Long payload counts as success, and success just hides progress on the UI thread. Any
     * other payload is sent to onFailure, which shows the leave-failed alert and reloads without a
     * spinner.
     */
    private val leaveChatCallback = object : ApiCallback {

        override fun <RES> onSuccess(data: RES) {

            if (data is Long) {

                activity?.let { activity ->

                    if (!activity.isFinishing) {

                        (activity as BaseActivity).onUI {

                            hideProgress()
                        }
                    }
                }

            } else {

                // Routes a wrong payload through the same path as a server error, so the user
                // always gets feedback.
                onFailure(IllegalArgumentException("Unexpected data type"))
            }
        }

        override fun onFailure(error: Throwable) {

            Console.error(error)

            activity?.let { activity ->

                if (!activity.isFinishing) {

                    (activity as BaseActivity).onUI {

                        showError(R.string.chat_leave_failed)

                        load(
                            visual = false,
                            origin = "leaveChatCallback.onFailure"
                        )
                    }
                }
            }
        }
    }

    /**
     * Same contract as leaveChatCallback: a Long payload hides progress, and anything else or an
     * error shows the delete-failed alert and reloads without a spinner.
     */
    private val deleteChatCallback = object : ApiCallback {

        override fun <RES> onSuccess(data: RES) {

            if (data is Long) {

                activity?.let { activity ->

                    if (!activity.isFinishing) {

                        (activity as BaseActivity).onUI {

                            hideProgress()
                        }
                    }
                }
            } else {

                onFailure(IllegalArgumentException("Unexpected data type"))
            }
        }

        override fun onFailure(error: Throwable) {

            Console.error(error)

            activity?.let { activity ->

                if (!activity.isFinishing) {

                    (activity as BaseActivity).onUI {

                        showError(R.string.chat_delete_failed)

                        load(
                            visual = false,
                            origin = "deleteChatCallback.onFailure"
                        )
                    }
                }
            }
        }
    }

    /**
     * Any payload counts as success. The list is refreshed first and progress is hidden only after
     * the refresh completes, so the spinner stays up while the data is rebuilt.
     */
    private val deleteAllChatsCallback = object : ApiCallback {

        override fun <RES> onSuccess(data: RES) {

            activity?.let { activity ->

                if (!activity.isFinishing) {

                    (activity as BaseActivity).onUI {

                        refresh(
                            "deleteAllChatsCallback",
                            Runnable {

                                hideProgress()
                            }
                        )
                    }
                }
            }
        }

        override fun onFailure(error: Throwable) {

            activity?.let { activity ->

                if (!activity.isFinishing) {

                    (activity as BaseActivity).onUI {

                        Console.error(error)
                        showError(R.string.chat_delete_failed)

                        load(
                            visual = false,
                            origin = "deleteAllChatsCallback.onFailure"
                        )
                    }
                }
            }
        }
    }

    /**
     * Keeps the first-load spinner visible for at least MIN_LOAD_TIME. For example, with the timer
     * started at t and this call at t+600, completion is posted 900 ms later and the method
     * returns with the spinner still showing. A call at t+2000 completes at once. Once the load is
     * complete, or when the timer never started (0), it simply hides the spinner and the loading
     * label.
     */
    private fun hideProgressInner(fragment: ChatListFragment) {
        if (!isInitialLoadComplete && initialLoadStartTime > 0) {
            val elapsed = System.currentTimeMillis() - initialLoadStartTime
            if (elapsed < MIN_LOAD_TIME) {
                val remainingTime = MIN_LOAD_TIME - elapsed
                Console.log("$TAG Initial load - waiting ${remainingTime}ms more")
                // Each early call posts its own delayed completion. Only the first to run still
                // finds callbacks queued, and the later ones just hide the views again.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        isInitialLoadComplete = true
                        fragment.swipeRefreshLayout?.isRefreshing = false
                        fragment.loadingLabel?.visibility = View.GONE
                        Console.log("$TAG Initial load COMPLETE after minimum time")
                        loadCompleteCallbacks.forEach { it.invoke() }
                        loadCompleteCallbacks.clear()
                    },
                    remainingTime
                )
                return
            } else {
                isInitialLoadComplete = true
                Console.log("$TAG Initial load COMPLETE after ${elapsed}ms")
                loadCompleteCallbacks.forEach { it.invoke() }
                loadCompleteCallbacks.clear()
            }
        }
        fragment.swipeRefreshLayout?.isRefreshing = false
        fragment.loadingLabel?.visibility = View.GONE
    }

    /**
     * Callback to pass into the Messaging service.
     */
    private val callback = object : MessagingCallback {

        override fun onMessageDeleted(success: Boolean) {

            if (success) {

                // A successful deletion re-sorts and refreshes the list. A failure arrives in
                // onMessageDeletionFailed instead.
                reSet {

                }
            }
        }

        override fun onDownloadStarted(messageId: Long) {

            // Nothing to do
        }

        override fun onDownloadCompleted(messageId: Long) {

            // Nothing to do
        }

        override fun onDownloadFailed(messageId: Long) {

            // Nothing to do
        }

        override fun onDownloadProgress(messageEntity: MessageEntity, progress: Long) {

            // Nothing to do
        }

        override fun onUploadSent(messageEntity: MessageEntity) {

            // Nothing to do
        }

        override fun onUploadStarted(messageEntity: MessageEntity) {

            // Nothing to do
        }

        override fun onUploadFailed(messageEntity: MessageEntity, progress: Long) {

            // Nothing to do
        }

        override fun onUploadProgress(messageEntity: MessageEntity, progress: Long) {

            // Nothing to do
        }

        override fun onChatDetailsReceived(chat: ChatEntity) {

            Console.log("Received chat %d", chat.id)
        }

        override fun onChatDetailsError(e: Throwable) {

            Console.error(e)

            // Posted to the main looper so the alert and the reload run on the UI thread whatever
            // thread reports the error.
            Handler(Looper.getMainLooper()).post {

                showError(R.string.error_chat_details_load_failed)
                load(
                    visual = false,
                    origin = "onChatDetailsError"
                )
            }
        }

        // Broadcasts BROADCAST_CHAT_LIST_ERROR, hides progress, and offers a confirmation dialog
        // whose positive action reloads without a spinner. The cast accepts a null activity, and
        // then nothing is shown.
        override fun onChatListError(e: Throwable) {

            recordException(e)

            (activity as BaseActivity?)?.onUI {

                val intent = Intent(Const.BROADCAST_CHAT_LIST_ERROR)
                activity?.sendBroadcast(intent)

                activity?.let { a ->

                    hideProgress()

                    DialogFactory.createConfirmationDialog(
                        a as BaseActivity,
                        R.string.error_chat_list_load_failed,
                        R.string.retry
                    ) {

                        load(visual = false, origin = "onChatListError")
                    }
                }
            }
        }

        override fun onChatListReceived(chats: List<ChatEntity>) {

            Console.log("%s %s", "Load :: Chat list API :: END ::", " chats = ${chats.size}")
        }

        override fun onCreateChatError(e: Throwable) {

            // Nothing to do
        }

        override fun onRegionsListReceived(regions: List<Region>) {

            // Nothing to do
        }

        override fun onRegionsListError(e: Throwable) {

            // Nothing to do
        }

        override fun onMessageMarked(messageEntity: MessageEntity, fromDownload: Boolean) {

            // Nothing to do
        }

        override fun onMessageDeletionFailed(e: Exception) {

            Console.error(e)
        }

        override fun onMessageSent(messageEntity: MessageEntity) {

            // Nothing to do
        }

        override fun onMessageFailed(messageEntity: MessageEntity) {

            // Nothing to do
        }

        override fun onMessageCreated(messageEntity: MessageEntity?) {

            // Nothing to do
        }

        override fun onChatCreated(chatId: Long, pendingId: UUID, pendingContacts: String) {

            // Nothing to do
        }
    }

    //==============================================================================================

    /**
     * Sort the chat IDs with the current comparator.
     */
    private fun sort(what: CopyOnWriteArraySet<Long>, callback: OnObtain<Boolean>) {

        val logLine = "$sortingTag Sort ::"

        Console.log("$logLine START :: Size = ${what.size}")

        exec({ e ->

            e.log("$logLine FAILED :: Error='%s'")
            callback.onFailure(e)

        }) {

            Console.log("$logLine Obtaining comparator")

            getComparator(object : OnObtain<ChatComparator> {

                override fun onCompleted(data: ChatComparator) {

                    // compareBy with a comparator applies ChatComparator to the looked-up
                    // entities, not to the raw IDs.
                    val sorted = what.sortedWith(compareBy(data) { getData()?.chats?.getById(it) })

                    what.clear()
                    what.addAll(sorted)

                    Console.log("$logLine END :: Size = ${what.size}")

                    callback.onCompleted(true)
                }

                override fun onFailure(error: Throwable) {

                    callback.onFailure(error)
                }
            })
        }
    }

    /**
     * Obtain current sorting order and criteria in the new object.
     */
    private fun getComparator(obtain: OnObtain<ChatComparator>) {

        val logLine = "$sortingTag Sort :: Obtaining comparator ::"

        Console.log("$logLine START")

        exec({ e ->

            e.log("$logLine FAILED :: Error='%s'")
            obtain.onFailure(e)

        }) {

            Console.log("$logLine Preparing comparator")

            val offline = NetworkUtil.isOffline()

            val ret = ChatComparator(offline)
            ret.order = ORDER
            ret.criteria = CRITERIA

            Console.log("$logLine Comparator prepared :: Offline=$offline")

            obtain.onCompleted(ret)
        }
    }

    /**
     * Set all sorting parameters at once.
     */
    private fun setSortingParameters(

        order: ChatComparator.Order,
        criteria: ChatComparator.Criteria,
        onApplied: (() -> Unit)? = null
    ) {

        ORDER = order
        CRITERIA = criteria

        onApplied?.invoke()
    }

    /**
     * Open chat message list.
     */
    private fun openMessagesListActivity(
        chatId: Long,
        show: Boolean,
        pendingId: Long,
        onOpen: () -> Unit = {

            exec(pendingId) {

                runOnUiThread {

                    activity?.let { activity ->

                        val intent = Intent(activity, MessageListActivity::class.java)

                        intent.putExtra(Const.CHAT_ID, chatId)
                        if (show) {

                            intent.putExtra(Const.CHAT_SHOW_DETAILS, true)
                        }
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

                        hideProgress()
                        activity.startActivity(intent)

                    } ?: run {

                        try {

                            context?.applicationContext?.let { context ->

                                val intent = Intent(context, MessageListActivity::class.java)
                                intent.putExtra(Const.CHAT_ID, chatId)

                                if (show) {

                                    intent.putExtra(Const.CHAT_SHOW_DETAILS, true)
                                }

                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

                                hideProgress()
                                context.startActivity(intent)
                            }
                        } catch (e: Exception) {

                            recordException(e)
                        }
                    }
                }
            }
        }
    ) {

        if (chatId > 0L) {

            Console.log("Starting message list activity :: START")

            // Wait for DataLoadingManager to complete before navigating
            DataLoadingManager.waitForDataReady {

                Console.log("$TAG Data ready, proceeding to open MessageListActivity")

                exec({ e ->

                    recordException(e)

                    // If the body throws, the chat is still opened, but with 0 instead of
                    // pendingId as the delay argument.
                    openMessagesListActivityOpenMessagesList(this, onOpen, chatId, show, 0L)

                }) {

                    val offline = NetworkUtil.isOffline()

                    Console.log("Starting message list activity :: LOADING :: Offline=$offline")

                    ChatsRepositorySingletonImpl.INSTANCE.pageMessages(
                        offline,
                        chatId,
                        "ChatListFragment.openMessagesListActivity",
                        0L,
                        object : OnObtain<List<MessageEntity>?> {

                            override fun onCompleted(data: List<MessageEntity>?) {

                                openMessagesListActivityOpenMessagesList(
                                    this@ChatListFragment, onOpen, chatId, show, pendingId
                                )
                            }

                            override fun onFailure(error: Throwable) {

                                Console.error(error)

                                openMessagesListActivityOpenMessagesList(
                                    this@ChatListFragment, onOpen, chatId, show, pendingId
                                )
                            }
                        }
                    )
                }
            }
        } else {

            Console.error("Invalid chat id for the chat")

            openMessagesListActivityFail(fragment = this)
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Check if the chat list is empty, and show the apropriate view if it is. Mutual-Excluding
     * called, to follow-up the data snapshot updates.
     */
    @Synchronized
    private fun checkIfChatListIsEmpty(from: String) {

        if (paused) {

            return
        }

        val logLine = "$from SHOW ::"

        Console.log("$logLine START")

        val runnable = Runnable {

            next(from)
        }

        Handler(Looper.getMainLooper()).postDelayed(runnable, 2500)
    }

    /**
     * Continue the show-check.
     */
    private fun next(from: String) {

        val logLine = "$from SHOW ::"
        val logLineNext = "$logLine NEXT"

        var chatsCountOk = false

        Console.log(logLineNext)

        try {

            val count = manager()?.obtain()?.chats?.count() ?: 0

            if (count > 0) {

                chatsCountOk = true
            }
        }
        catch (e: Throwable) {

            recordException(e)
            chatsCountOk = true
        }
        val empty = !chatsCountOk

        activity?.onUI {

            // The spinner state is read once here and passed to nextInner, which decides from this
            // value.
            val refreshing = swipeRefreshLayout?.isRefreshing == true

            if (empty) {

                activity?.onUI {

                    nextInner(refreshing, logLine)
                }

            } else {

                Console.log(
                    "$logLine SHOWING: ${data()?.size} :: List visible = ${listView?.visibility == View.VISIBLE}"
                )

                noChatsTextView?.visibility = View.GONE

                // Use toggleListViewVisibility to ensure changes are applied on UI thread
                toggleListViewVisibility(true)
                swipeRefreshLayout?.isRefreshing = false

                try {

                    adapter()?.notifyDataSetChanged()

                } catch (e: IndexOutOfBoundsException) {

                    // Re-attaching the adapter after an out-of-range notify forces a full rebind
                    // instead of a partial update.
                    recordException(e)
                    adapter()?.let {

                        listView?.post {

                            listView?.adapter = it
                        }
                    }
                }

                Console.log("$logLine ADAPTER NOTIFIED")
            }

            loadingLabel?.visibility = View.GONE

            Console.log("$logLine END")
        }
    }

    /**
     * Counts again on the UI thread before changing views. With zero chats and no refresh running,
     * it shows the no-chats label and hides the list. While a refresh runs, it only hides the
     * label and leaves the list as it is. A throwing count leaves chats true, so neither branch
     * changes the list.
     */
    private fun nextInner(refreshing: Boolean, logLine: String) {

        var chats = true

        try {

            val count = manager()?.obtain()?.chats?.count() ?: 0

            if (count <= 0) {

                chats = false
            }
        }
        catch (e: Throwable) {

            recordException(e)
        }

        val empty = !chats

        if (empty && !refreshing) {

            Console.log("$logLine NOTHING TO SHOW")

            noChatsTextView?.visibility = View.VISIBLE

            toggleListViewVisibility(false)

        } else if (refreshing) {

            Console.log("$logLine Currently refreshing, hiding no chats view")

            noChatsTextView?.visibility = View.GONE
        }
    }

    /**
     * Open the chat list.
     */
    private fun openMessagesListActivityOpenMessagesList(
        fragment: ChatListFragment,
        onOpen: () -> Unit,
        chatId: Long,
        show: Boolean,
        pendingId: Long
    ) {

        exec(pendingId) {

            fragment.runOnUiThread {

                Console.log("Starting message list activity :: END")

                if (!fragment.isAdded || fragment.activity == null) {

                    try {

                        fragment.context?.applicationContext?.let { context ->

                            val intent =
                                Intent(context, MessageListActivity::class.java)

                            intent.putExtra(Const.CHAT_ID, chatId)
                            if (show) {

                                intent.putExtra(Const.CHAT_SHOW_DETAILS, true)
                            }

                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP

                            fragment.hideProgress()
                            context.startActivity(intent)
                        }

                    } catch (e: Exception) {

                        recordException(e)
                    }

                } else {

                    onOpen.invoke()
                }
            }
        }
    }

    /**
     * Open message list activity failed.
     */
    private fun openMessagesListActivityFail(fragment: ChatListFragment) {

        fragment.activity?.toast(R.string.error_chat_details_load_failed)
    }

    /**
     * User's feedback.
     */
    fun showError(textResId: Int) {

        activity?.let { activity ->

            if (!activity.isFinishing) {

                hideProgress()
                DialogFactory.createAlertDialog(
                    activity as BaseActivity, R.string.attention, textResId
                )
            }
        }
    }

    /**
     * Check if the current user owns the chat.
     */
    private fun isChatOwner(chat: ChatEntity?, alwaysNotify: Boolean): Boolean {

        val user = UserRepositorySingletonImpl.INSTANCE.getUser(alwaysNotify)

        if (user != null && user.accountID != null) {

            return try {

                val accountId = user.accountID.toLong()
                val owner = chat?.owner

                owner != null && owner == accountId

            } catch (e: NumberFormatException) {

                Console.error(e)

                false
            }
        }

        return false
    }

    /**
     * Check for group chat.
     */
    private fun isGroupChat(chat: ChatEntity?): Boolean {

        return chat != null && chat.takeContactIdsParsed("chatListFragment.isGroupChat").size > 1
    }

    /**
     * Play the notification sound.
     *
     * @param accountId - Message author account ID
     */
    private fun playNotificationSound(accountId: Long, from: String) {

        Console.log("Playing notification sound :: From = $from")

        val user = UserRepositorySingletonImpl.INSTANCE.getUser(false)

        user?.let {

            try {

                if (it.accountID.toLong() != accountId) {

                    RingtoneUtil.play()
                }
            } catch (e: Exception) {

                Console.error(e)
            }
        }
    }

    /**
     * Runs on messageArrivalExecutor. For a chat already in the repository, it plays the sound and
     * names the sender when the contact is known. For an unknown chat, it plays the sound, shows a
     * generic notice and re-sets the list so the new chat can appear.
     */
    private fun onNewMessage(accountId: Long, chatId: Long) {

        Console.error(Exception("onNewMessage()"))

        val contact = contactsRepository.getContactByAccountId(accountId, false)

        if (ChatsRepositorySingletonImpl.INSTANCE.chatExists(chatId)) {

            playNotificationSound(accountId, "onNewMessage.1")

            contact?.let {

                showInformation(
                    getString(
                        R.string.message_received_from,
                        "${it.firstName ?: ""} ${it.lastName ?: ""}"
                    )
                )
            }
        } else {

            Console.warning("Chat does not exist: %d, REFRESHING", chatId)

            playNotificationSound(accountId, "onNewMessage.2")

            showInformation(getString(R.string.message_received))

            reSet {
                // Callback intentionally left empty
            }
        }
    }

    /**
     * Open new / exisitng chat.
     */
    override fun openChat(chatId: Long) {

        activity?.let { activity ->

            if (!activity.isFinishing) {

                openMessagesListActivity(chatId, false, 0L) {

                    Navigator.startMessagingActivity(
                        activity.applicationContext,
                        chatId
                    )
                }
            }
        }
    }

    /**
     * Extend chat.
     */
    private fun extendChat(chatId: Long) {

        bottomSheetDialog?.let {

            it.dismiss()
        }

        Navigator.startExtendChatActivity(activity, chatId)
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Show the sheet-dialog.
     */
    override fun showBottomSheetFor(chat: ChatEntity?) {

        activity?.let { a ->

            if (!a.isFinishing) {

                bottomSheetDialog = BottomSheetDialog(a)

                bottomSheetDialog?.let { bottomSheetDialog ->

                    bottomSheetDialog.setCancelable(true)
                    bottomSheetDialog.setCanceledOnTouchOutside(true)
                    bottomSheetDialog.setContentView(R.layout.fragment_chat_list_bottom_sheet)
                }

                Executor.MAIN.execute {

                    val offline = NetworkUtil.isOffline()

                    (a as BaseActivity?)?.onUI {

                        bottomSheetDialog?.findViewById<View>(
                            R.id.fragment_chat_list_bottom_sheet_label
                        )?.let { name ->

                            var alias = chat?.alias

                            // A chat without an alias is labelled with its contacts. With three
                            // contacts the label becomes first name, last name and "+2". The first
                            // contact is whichever one the map's values yield first.
                            if (TextUtils.isEmpty(alias) && chat?.id != null && chat.hasValidId()) {

                                val contacts = getData()?.getContacts()
                                val chatId = chat.id
                                val contactsByChat =
                                    contacts?.getContactsByChatId(chatId ?: 0L)

                                if (contactsByChat != null && !contactsByChat.isEmpty()) {

                                    val list = LinkedList(contactsByChat.values)

                                    val contactData = list[0]
                                    val count = list.size

                                    alias = "${contactData?.firstName ?: ""} ${contactData?.lastName ?: ""}"

                                    if (count > 1) {

                                        alias = "$alias +${count - 1}"
                                    }
                                }
                            }

                            (name as TextView).text = alias
                        }

                        bottomSheetDialog?.findViewById<View>(
                            R.id.fragment_chat_list_bottom_sheet_chat_open_btn
                        )?.setOnClickListener {

                            // A null chat gives ID 0, which makes openMessagesListActivity show
                            // the failure toast instead of opening anything.
                            openMessagesListActivity(chat?.id ?: 0L, true, 0L)

                            bottomSheetDialog?.dismiss()
                        }

                        bottomSheetDialog?.findViewById<View>(
                            R.id.fragment_chat_list_bottom_sheet_alias_btn
                        )?.let { aliasButton ->

                            if (chat?.id != null && chat.hasValidId()) {

                                val chatId = chat.id ?: 0L
                                val contactsByChat = getData()?.getContacts()?.getContactsByChatId(chatId)

                                if (contactsByChat != null) {

                                    if (contactsByChat.size > 1 && isChatOwner(chat, offline)) {

                                        aliasButton.setOnClickListener {

                                            showChatAliasDialog(chat.id ?: 0L)
                                        }

                                    } else {

                                        aliasButton.visibility = View.GONE
                                    }

                                } else {

                                    aliasButton.visibility = View.GONE
                                }

                            } else {

                                aliasButton.visibility = View.GONE
                            }
                        }

                        bottomSheetDialog?.findViewById<View>(
                            R.id.fragment_chat_list_bottom_sheet_chat_extend_btn
                        )?.let { extendButton ->

                            if (chat?.id != null && chat.id != 0L) {

                                if (isChatOwner(chat, offline)) {

                                    extendButton.setOnClickListener {

                                        extendChat(chat.id ?: 0L)
                                    }

                                } else {

                                    extendButton.visibility = View.GONE
                                }

                            } else {

                                extendButton.visibility = View.GONE
                            }
                        }

                        bottomSheetDialog?.findViewById<View>(
                            R.id.fragment_chat_list_bottom_sheet_chat_delete_btn
                        )?.let { deleteButton ->

                            if (chat?.id != null && chat.hasValidId()) {

                                val isGroup = isGroupChat(chat)
                                val isOwner = isChatOwner(chat, offline)

                                if (!isGroup || isOwner) {

                                    deleteButton.visibility = View.VISIBLE

                                    deleteButton.setOnClickListener {

                                        delete(chat.id ?: 0L)

                                        bottomSheetDialog?.dismiss()
                                    }

                                } else {

                                    deleteButton.visibility = View.GONE
                                }

                            } else {

                                deleteButton.visibility = View.GONE
                            }
                        }

                        bottomSheetDialog?.findViewById<View>(
                            R.id.fragment_chat_list_bottom_sheet_chat_leave_btn
                        )?.let { leaveButton ->

                            if (chat?.id != null && chat.hasValidId()) {

                                val isGroup = isGroupChat(chat)
                                val isOwner = isChatOwner(chat, offline)

                                if (!isOwner && isGroup) {

                                    leaveButton.visibility = View.VISIBLE

                                    leaveButton.setOnClickListener {

                                        leave(chat.id ?: 0L)

                                        bottomSheetDialog?.dismiss()
                                    }

                                } else {

                                    leaveButton.visibility = View.GONE
                                }

                            } else {

                                leaveButton.visibility = View.GONE
                            }
                        }

                        bottomSheetDialog?.show()
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Show edit chat alias dialog.
     */
    private fun showChatAliasDialog(chatId: Long) {

        bottomSheetDialog?.let {

            bottomSheetDialog?.dismiss()
        }

        aliasDialog = ChatAliasDialog(activity, chatId, chatAliasDialogCallback)
        aliasDialog?.show()
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Delete the chat.
     */
    fun delete(chatId: Long) {

        showProgress(true)

        ChatsRepositorySingletonImpl.INSTANCE.deleteChat(
            chatId,
            deleteChatCallback
        )
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Leave the chat.
     */
    private fun leave(chatId: Long) {

        // The user's display name and SIP username go with the removal request. Without a cached
        // user the request is not sent, and the error is recorded and reported as a failure.
        showProgress(true)

        val user = UserCacheSingletonImpl.INSTANCE.get()

        if (user == null) {

            val e = IllegalStateException("Null user instance")
            FirebaseCrashlytics.getInstance().recordException(e)

            // The failure path goes through showError, which also hides the spinner shown above.
            leaveChatCallback.onFailure(e)

            return
        }

        ChatsRepositorySingletonImpl.INSTANCE.removeUserFromChat(
            chatId,
            leaveChatCallback,
            "${user.firstName ?: ""} ${user.lastName ?: ""}",
            user.sipUsername
        )
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Create new chat.
     */
    private fun createNewChat() {

        showCreateChatDialog()
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Clear.
     */
    fun clear() {

        showProgress(true)

        ChatsRepositorySingletonImpl.INSTANCE.deleteAllChats(
            deleteAllChatsCallback
        )
    }

    /**
     * Close the view.
     */
    fun closeView() {

        activity?.let { a ->

            if (!a.isFinishing) {

                (a as BaseActivity).onUI {

                    a.finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true)
    }

    @Deprecated("Deprecated in Java")
    @Synchronized
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        super.onCreateOptionsMenu(menu, inflater)

        // Clearing first leaves only this fragment's items in the menu.
        menu.clear()
        inflater.inflate(R.menu.fragment_chat_list, menu)
    }

    /**
     * Clear-all deletes every chat, and refresh reloads with a new adapter and a spinner. Each
     * sort item acts only when it is not already checked, so choosing the current sort again does
     * nothing. A new choice stores the order and criteria, then reSet re-sorts and refreshes.
     */
    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.action_chat_list_clear_all_chats -> {

                clear()

                return true
            }

            R.id.action_chat_list_refresh -> {

                load(
                    visual = true,
                    origin = "action_chat_list_refresh"
                )

                return true
            }

            R.id.chat_list_menu_sorting_time -> {

                if (!item.isChecked) {

                    item.isChecked = true

                    setSortingParameters(
                        order = ChatComparator.Order.DESC,
                        criteria = ChatComparator.Criteria.LAST_MESSAGE_TIME,
                        onApplied = {

                            reSet {

                            }
                        }
                    )
                }

                return true
            }

            R.id.chat_list_menu_sorting_contact -> {

                if (!item.isChecked) {

                    item.isChecked = true

                    setSortingParameters(
                        order = ChatComparator.Order.ASC,
                        criteria = ChatComparator.Criteria.CONTACT_NAME,
                        onApplied = {

                            reSet {

                            }
                        }
                    )
                }

                return true
            }

            R.id.chat_list_menu_sorting_presence -> {

                if (!item.isChecked) {

                    item.isChecked = true

                    setSortingParameters(
                        order = ChatComparator.Order.ASC,
                        criteria = ChatComparator.Criteria.PRESENCE,
                        onApplied = {

                            reSet {

                            }
                        }
                    )
                }

                return true
            }

            R.id.chat_list_menu_sorting_id -> {

                if (!item.isChecked) {

                    item.isChecked = true

                    setSortingParameters(
                        order = ChatComparator.Order.ASC,
                        criteria = ChatComparator.Criteria.USER_ID,
                        onApplied = {

                            reSet {

                            }
                        }
                    )
                }

                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Create the view.
     */
    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {

        manager()

        val ret = inflater.inflate(R.layout.fragment_chat_list, container, false)

        search = ret.findViewById(R.id.fragment_chat_list_filter)
        listView = ret.findViewById(R.id.fragment_chat_list_collection_view)
        loadingLabel = ret.findViewById(R.id.fragment_chat_list_loading_label)
        noChatsTextView = ret.findViewById(R.id.fragment_chat_list_no_chats_label)

        swipeRefreshLayout = ret.findViewById(R.id.fragment_chat_list_swipe_refresh_layout)

        noChatsTextView?.visibility = View.GONE

        // Show refresh indicator - check if initial load
        if (!isInitialLoadComplete) {
            Console.log("$TAG INITIAL LOAD DETECTED - Starting refresh indicator")
            initialLoadStartTime = System.currentTimeMillis()
            // Use post to ensure the view is ready
            swipeRefreshLayout?.post {
                swipeRefreshLayout?.isRefreshing = true
            }
            // Safety timeout
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isInitialLoadComplete && swipeRefreshLayout?.isRefreshing == true) {
                    Console.log("$TAG TIMEOUT: Force stopping refresh after ${MAX_LOAD_TIME}ms")
                    isInitialLoadComplete = true
                    swipeRefreshLayout?.isRefreshing = false
                    loadCompleteCallbacks.forEach { it.invoke() }
                    loadCompleteCallbacks.clear()
                }
            }, MAX_LOAD_TIME)
        } else {
            // Later instances show the spinner right away. hideProgress takes it down once the
            // data managers report ready.
            swipeRefreshLayout?.isRefreshing = true
        }

        // Hide the list initially, show it when data is loaded
        toggleListViewVisibility(false)

        newChatButton = ret.findViewById(R.id.fragment_chat_list_new_chat_button)
        newChatButton?.let {

            it.setOnClickListener {

                // The network check runs in exec. Offline shows a toast, and online opens the
                // create-chat dialog. Both UI steps return to the UI thread through onUI.
                exec({ e ->

                    recordException(e)

                }) {

                    if (NetworkUtil.isOffline()) {

                        (activity as BaseActivity?)?.onUI {

                            Toast.makeText(
                                activity,
                                R.string.no_internet_general_recommend_text,
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                    } else {

                        (activity as BaseActivity?)?.onUI {

                            createNewChat()
                        }
                    }
                }
            }
        }

        search?.let {

            it.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                // Returning true marks submit as handled. Filtering already happens on every text
                // change.
                override fun onQueryTextSubmit(query: String?): Boolean {

                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {

                    filterChatList(newText)

                    return true
                }
            })
        }

        search?.let {

            it.setOnSearchClickListener {

                newChatButton?.visibility = View.INVISIBLE
            }
        }

        search?.let {

            // Returning false lets SearchView also run its default close behaviour after the
            // filter is cleared and the button is shown again.
            it.setOnCloseListener {

                filterChatList("")

                showButtons()

                false
            }
        }

        search?.let {

            // Gaining focus hides the new-chat button, and losing focus shows it.
            it.setOnFocusChangeListener { _, hasFocus ->

                if (hasFocus) {

                    hideButtons()

                } else {

                    showButtons()
                }
            }
        }

        activity?.let { activity ->

            activity.onUI {

                Messaging.register(callback)

                try {

                    val filter = IntentFilter()
                    filter.addAction(Const.BROADCAST_REFRESH_CHATS)
                    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the
                    // app.
                    ContextCompat.registerReceiver(
                        activity,
                        chatRefreshReceiver,
                        filter,
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )

                } catch (e: Exception) {

                    Console.error(e)
                }

                try {

                    (activity as BaseActivity?)?.apply {

                        doRegisterReceiver(
                            messageReceivedReceiver,
                            IntentFilter("MessageHandlerImpl.ACTION_MESSAGE_RECEIVED")
                        )
                    }

                } catch (e: Exception) {

                    Console.error(e)
                }

                ContextCompat.registerReceiver(
                    activity,
                    deleteChatsBroadcastReceiver,
                    IntentFilter(Const.BROADCAST_DELETE_CHATS),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                ContextCompat.registerReceiver(
                    activity,
                    messageBroadcastReceiver,
                    IntentFilter(Const.BROADCAST_MESSAGE),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                ContextCompat.registerReceiver(
                    activity,
                    chatCreatedBroadcastReceiver,
                    IntentFilter(Const.BROADCAST_CHAT),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                ContextCompat.registerReceiver(
                    activity,
                    fileShareBroadcastReceiver,
                    IntentFilter(Const.BROADCAST_FILE_SHARE),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                ContextCompat.registerReceiver(
                    activity,
                    presenceBroadcastReceiver,
                    IntentFilter(Const.BROADCAST_PRESENCE),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                ContextCompat.registerReceiver(
                    activity,
                    messageDeleteBroadcastReceiver,
                    IntentFilter(Const.BROADCAST_MESSAGE_DELETE),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                ContextCompat.registerReceiver(
                    activity,
                    removeFromChatBroadcastReceiver,
                    IntentFilter(Const.BROADCAST_CHAT_REMOVE),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )

                // Pull-to-refresh hides the no-chats label. Offline, it stops the spinner and
                // schedules an empty check. Online, it starts a data load through
                // DataLoadingManager and leaves the spinner running.
                val listener = {

                    noChatsTextView?.visibility = View.GONE

                    exec {

                        if (NetworkUtil.isOffline()) {

                            Console.log("Offline ...")

                            activity.onUI {

                                swipeRefreshLayout?.isRefreshing = false
                            }

                            checkIfChatListIsEmpty("swipeRefreshLayout.offline")

                        } else {

                            DataLoadingManager.startDataLoading(
                                "swipeRefreshLayout.onRefreshListener",
                                false
                            )
                        }
                    }
                }

                swipeRefreshLayout?.let {
                    it.setOnRefreshListener(listener)
                }
            }
        }

        val adapter = adapter()

        Console.log("Chat list adapter :: Adapter created :: ${adapter?.hashCode() ?: 0}")

        // Non-visual, so no new adapter is built and no spinner is requested from here.
        load(visual = false, origin = "onCreateView")

        return ret
    }

    /**
     * Clears paused before anything else so that the refresh paths are live again. The reSet is
     * posted on the list view, and onResumeNext runs only if that refresh reaches its runnable.
     */
    override fun onResume() {

        paused = false

        super.onResume()

        listView?.post {

            reSet {

                onResumeNext(fragment = this)
            }
        }
    }

    /**
     * Execute on resume.
     */
    private fun onResumeNext(fragment: ChatListFragment) {

        if (SekurFcmServiceInbox.getChatId().get() > 0L) {

            fragment.showProgress(true)

            exec {

                // Wait until the data is initialized and not busy
                yieldWhile {

                    fragment.data()?.isBusy() == true || fragment.data()?.isNotInitialized() == true
                }

                fragment.openMessagesListActivity(
                    SekurFcmServiceInbox.getChatId().get(),
                    false,
                    2500L
                )

                SekurFcmServiceInbox.getChatId().set(0L)
            }
        }
    }

    /**
     * Sets paused before dismissing the create-chat dialog, so the check and refresh paths stop
     * first.
     */
    override fun onPause() {

        paused = true

        dismissDialog()

        super.onPause()
    }

    /**
     * Dismisses both dialogs and unregisters the two receivers that onDestroyView does not
     * release. unregisterReceiver throws for a receiver that is not registered, so each call is
     * wrapped. The data wrapper is terminated after super.onDestroy().
     */
    override fun onDestroy() {

        Console.log("On destroy")

        bottomSheetDialog?.let {

            bottomSheetDialog?.dismiss()
        }

        aliasDialog?.let {

            aliasDialog?.dismiss()
        }

        try {

            activity?.unregisterReceiver(chatRefreshReceiver)

        } catch (e: Exception) {

            Console.error(e)
        }

        try {

            activity?.unregisterReceiver(messageReceivedReceiver)

        } catch (e: Exception) {

            Console.error(e)
        }

        super.onDestroy()

        data()?.let { data ->

            data.terminate()
        }
    }

    /**
     * Mirrors onCreateView by releasing the messaging callback and all seven feature receivers.
     */
    override fun onDestroyView() {

        Messaging.unregister(callback)

        activity?.let {

            it.unregisterReceiver(messageBroadcastReceiver)
            it.unregisterReceiver(presenceBroadcastReceiver)
            it.unregisterReceiver(fileShareBroadcastReceiver)
            it.unregisterReceiver(deleteChatsBroadcastReceiver)
            it.unregisterReceiver(chatCreatedBroadcastReceiver)
            it.unregisterReceiver(messageDeleteBroadcastReceiver)
            it.unregisterReceiver(removeFromChatBroadcastReceiver)
        }

        super.onDestroyView()
    }

    /**
     * Terminates the data wrapper as onDestroy does. data() may build an adapter first if none is
     * cached.
     */
    override fun onDetach() {

        data()?.let { data ->

            data.terminate()
        }

        Console.log("On detach")

        super.onDetach()
    }

    /**
     * Show buttons.
     */
    private fun showButtons() {

        newChatButton?.visibility = View.VISIBLE
    }

    /**
     * Hide buttons.
     */
    private fun hideButtons() {

        newChatButton?.visibility = View.INVISIBLE
    }

    //==============================================================================================
    /**
     * Progress.
     */
    fun showProgress(visual: Boolean) {

        activity?.let { activity ->

            activity.onUI {

                if (visual) {

                    swipeRefreshLayout?.isRefreshing = true

                    loadingLabel?.visibility = View.VISIBLE

                    // Start initial load timer if not already complete
                    if (!isInitialLoadComplete && initialLoadStartTime == 0L) {
                        initialLoadStartTime = System.currentTimeMillis()
                        Console.log("$TAG Starting initial load timer")
                    }
                }
            }
        }
    }

    /**
     * Progress.
     */
    fun hideProgress() {

        activity?.let { activity ->

            activity.onUI {

                hideProgressInner(fragment = this)
            }
        }
    }

    /**
     * Synchronized so that overlapping reloads run one at a time. A visual load discards the
     * adapter, builds a new one and re-sets the data. Every load then requests the regions list
     * for the device language and polls until the data managers are ready before hiding progress.
     * An IllegalStateException closes the host activity.
     */
    @Synchronized
    private fun load(visual: Boolean, origin: String) {
        val logLine = "Chat list :: Load :: Origin = $origin ::"

        Console.log("$logLine START :: Visual = $visual")

        noChatsTextView?.visibility = View.GONE

        // The spinner appears only for a visual load over empty data. For example, visual with 0
        // chats shows it, and visual with 5 chats does not. A null data() gives no spinner.
        showProgress(visual && data()?.isEmpty() == true)

        if (visual) {
            chatListAdapter = null

            adapter()

            Console.log("New adapter set")

            reSet {
                Console.log("Data re-set")
            }
        }

        try {
            Console.log("%s %s", logLine, "Regions API")

            val language = Locale.getDefault().language

            Messaging.getRegionsList(
                RegionUtil.getFormattedLanguage(language)
            )

            Console.log("%s %s", logLine, "END")

            // Ensure data managers are properly initialized before hiding progress
            ensureDataManagersReady {
                Console.log("$logLine Data managers ready, hiding progress")
                hideProgress()
            }

        } catch (e: IllegalStateException) {

            Console.error(e)
            closeView()
        }
    }

    /**
     * Ensure data managers are properly initialized before proceeding
     */
    private fun ensureDataManagersReady(onReady: () -> Unit) {
        exec {
            try {
                val data = manager()?.obtain()
                if (data == null) {
                    Console.log("$TAG Data manager not ready, retrying...")
                    Handler(Looper.getMainLooper()).postDelayed({
                        ensureDataManagersReady(onReady)
                    }, 500)
                    return@exec
                }
                val hasContacts = data.getContacts() != null
                val isDataManagerReady = !SekurDataManager.obtain().isBusy() &&
                                        !SekurDataManager.obtain().isReading() &&
                                        SekurDataManager.obtain().isLoaded()

                if (hasContacts && isDataManagerReady) {
                    Console.log("$TAG Data managers initialized and ready")
                    activity?.onUI {
                        onReady()
                    }
                } else {
                    Console.log("$TAG Waiting for data managers...")
                    // Retry after a short delay
                    Handler(Looper.getMainLooper()).postDelayed({
                        ensureDataManagersReady(onReady)
                    }, 500)
                }
            } catch (e: Exception) {
                recordException(e)
                // If there's an error, proceed anyway to avoid blocking
                activity?.onUI {
                    onReady()
                }
            }
        }
    }

    /**
     * Reads through manager(), so it returns null while the manager cannot be obtained.
     */
    private fun getData(): SekurData? {

        return manager()?.obtain()
    }

    /**
     * Show create chat dialog.
     */
    private fun showCreateChatDialog() {
        dismissDialog()

        dialog = CreateChatDialog()
        dialog?.isCancelable = true

        val fm = parentFragmentManager
        dialog?.show(fm, "Create Chat Fragment")
    }

    /**
     * Remove the dialog.
     */
    private fun dismissDialog() {
        dialog?.let {
            dialog?.dismiss()
            dialog = null
        }
    }

    /**
     * Read receipts are ignored while paused. Otherwise a re-set refreshes the list.
     */
    override fun onMessageRead(notification: MessageReadNotification) {
        if (paused) {
            Console.log("onMessageRead(): activity paused")

            return
        }

        reSet {
            // Callback intentionally left empty
        }
    }

    override fun onMessageDeleted(notification: MessageDeleteNotification) {

        // Nothing to do
    }

    override fun onChatCreated(chatId: Long) {

        // Nothing to do
    }

    /**
     * Only hides progress. The list itself is not refreshed in this handler.
     */
    override fun onChatsDeleted(chatIds: List<Long>) {

        hideProgress()
    }

    /**
     * Ignores notifications with a null or zero message ID. chatId must be present, because the !!
     * throws inside the task otherwise. A message already held by the repository is skipped, so a
     * repeated notice makes no sound or snackbar.
     */
    override fun onMessageArrived(notification: MessageNotification) {

        val chatId = notification.chatId
        val messageId = notification.messageId

        if (messageId != null && messageId != 0L) {

            messageArrivalExecutor.execute {

                Console.log("Executing on the message arrival executor (1)")

                if (ChatsRepositorySingletonImpl.INSTANCE.getMessage(chatId!!, messageId) != null) {

                    Console.warning("Message is already loaded: %d", messageId)

                    return@execute
                }

                Console.info("onMessageArrived(): ${notification.text}")

                onNewMessage(notification.accountId, notification.chatId)
            }

            return
        }

        Console.error("Invalid message ID detected in the 'new message' notification")
    }

    /**
     * Uses the same ID and duplicate checks as onMessageArrived. For a known chat it stores a
     * message built from the notification, with the file share parsed from its JSON descriptor.
     * Parse or store failures are recorded, and onNewMessage still runs in every case that passes
     * the checks.
     */
    override fun onFileShareArrived(notification: FileShareNotification) {

        val chatId = notification.chatId
        val messageId = notification.messageId

        if (messageId != null && messageId != 0L) {

            messageArrivalExecutor.execute {

                Console.log("Executing on the message arrival executor (2)")

                if (ChatsRepositorySingletonImpl.INSTANCE.getMessage(chatId!!, messageId) != null) {

                    Console.warning("Message is already loaded: %d", messageId)

                    return@execute
                }

                if (ChatsRepositorySingletonImpl.INSTANCE.chatExists(notification.chatId)) {

                    try {

                        val message = MessageEntity()

                        // The creation date and local ID are generated on this device and are not
                        // taken from the notification.
                        message.dateCreated = Date()
                        message.localId = UUID.randomUUID().toString()

                        message.id = notification.messageId
                        message.chatId = notification.chatId
                        message.accountId = notification.accountId
                        message.contactAccountId = notification.accountId
                        message.pendingId = notification.pendingId

                        val fileShare = FileShareEntity()

                        Gson().fromJson(
                            notification.fileShareJson,
                            FileShareDescriptor::class.java
                        ).let { descriptor ->

                            fileShare.filename = descriptor.filename
                            fileShare.fileShareId = descriptor.fileShareId
                            fileShare.key = descriptor.key
                            fileShare.mimeType = descriptor.mimeType
                            fileShare.size = descriptor.size

                            fileShare.setMessageId(message.id)
                        }

                        ChatsRepositorySingletonImpl.INSTANCE.putShare(message, fileShare)

                    } catch (e: Exception) {

                        recordException(e)
                    }
                }

                onNewMessage(notification.accountId, notification.chatId)
            }

            return
        }

        Console.error("Invalid message ID detected in the 'new SHARE message' notification")
    }

    /**
     * Presence can change the order under the presence sort, so each change re-sets the list on
     * the UI thread.
     */
    @Synchronized
    override fun onPresenceChanged(notification: PresenceNotification) {

        Console.log(
            "On presence change: %s -> %s",
            notification.contactId,
            notification.presence
        )

        (activity as BaseActivity?)?.onUI {

            reSet {

            }
        }
    }

    override fun onRemovedFromChat(notification: RemovedFromChatNotification) {

        // A null chat ID is dropped by filterNotNull, and delete then receives an empty list.
        val chats = LinkedList<Long?>()
        chats.add(notification.chatId)

        // Deleted locally as the "chats deleted" notice does, so the chat leaves the list.
        getData()?.chats?.delete(chats.filterNotNull(), "onRemovedFromChat", true)

        hideProgress()
    }

    /**
     * Show text user's feedback.
     */
    fun showInformation(text: String?) {

        activity?.let { activity ->

            activity.onUI {

                val sekurActivity = getActivity() as SekurActivity
                sekurActivity.showSnackBarNotification(text ?: "")
            }
        }
    }

    /**
     * Search and list always share one state. INVISIBLE keeps their layout space. The change is
     * posted after the UI hop, so it runs after work already queued on the list view.
     */
    private fun toggleListViewVisibility(visible: Boolean) {

        activity?.let { activity ->

            activity.onUI {

                listView?.post {

                    if (visible) {

                        search?.visibility = View.VISIBLE
                        listView?.visibility = View.VISIBLE

                    } else {

                        search?.visibility = View.INVISIBLE
                        listView?.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }
}
