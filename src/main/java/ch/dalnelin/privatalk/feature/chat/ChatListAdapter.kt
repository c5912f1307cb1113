/*
 * Backs a RecyclerView of chats whose items are chat IDs (Long), taken from a ChatListWrapper that
 * data() builds on first use and then reuses. For each row, binding checks the position under
 * dataLock and then, in exec blocks, loads the chat and tests it against the search query. It then
 * hops back to the UI thread several times to collapse or restore the row and fill in the last
 * message, name, avatar or initials, presence, click handlers and unread indicator. Wrapper change
 * events reach doOnChange, where applyingChange drops overlapping calls before the adapter is
 * refreshed with notifyDataSetChanged.
 */
package ch.dalnelin.privatalk.feature.chat

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.activity.message.Drafts
import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.FileShareEntity
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.PRESENCE
import ch.dalnelin.privatalk.commons.data.contact.Contact
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.feature.chat.list.impl.ChatComparator
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.util.NetworkUtil
import ch.dalnelin.privatalk.commons.util.SIPUtil
import ch.dalnelin.privatalk.util.DateUtil
import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.data.MemoryStorage
import com.dalrovia.commons.data.access.DataAccess
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.isEmpty
import com.dalrovia.commons.extensions.onUI
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.prepack
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.setViewWithFadeEffect
import com.dalrovia.commons.filtering.FilterAsync
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.management.DataPushResult
import com.dalrovia.commons.modification.OnChangeCompleted
import com.dalrovia.commons.obtain.Obtain
import com.dalrovia.commons.obtain.ObtainParametrized
import com.dalrovia.commons.obtain.OnObtain
import java.text.DateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * query is read again on every bind and sortFilters is handed to the wrapper; sortCriteria is
 * called once per bound row, and the criterion it reports decides how a chat without an alias is
 * named.
 */
class ChatListAdapter constructor(

    private val context: BaseActivity,

    private val listener: Callbacks,

    private val query: Obtain<String>,

    private val sortFilters: List<FilterAsync<Long>>,

    private val sortCriteria: (OnObtain<ChatComparator.Criteria>) -> Unit

) : RecyclerView.Adapter<ChatListItemViewHolder>() {

    companion object {

        /**
         * Trimmed and used as the prefix of the list-init log line written by getDataAccess.
         */
        const val TAG = "Chat list adapter ::"
    }

    /**
     * Implemented by the host screen; the adapter calls it only from the row click and long-click
     * handlers set during binding.
     */
    interface Callbacks {

        /**
         * Called on row click, and only when the chat entity still has a non-null, valid ID at
         * click time.
         */
        fun openChat(chatId: Long)

        /**
         * Called on long click, and only when NetworkUtil reports the device is not offline; when
         * offline a toast is shown instead.
         */
        fun showBottomSheetFor(chat: ChatEntity?)
    }

    /**
     * Created once by data() under dataLock and returned on every later call; nothing in this
     * adapter clears it.
     */
    private var wrap: ChatListWrapper? = null
    /**
     * Cached by getManager. If the first obtain returns null or throws, the field stays null and
     * the next getManager call tries again.
     */
    private var manager: SekurDataManager? = null

    /**
     * Guards wrapper creation, item counts, item lookups and the synchronous part of
     * onBindViewHolder. Kotlin's synchronized is reentrant, so nested calls such as getItemId into
     * getItemCount into data() take the same lock without deadlocking.
     */
    private val dataLock = Any()

    /**
     * Set while doOnChange runs so that a change arriving during that time is dropped rather than
     * handled twice.
     */
    private val applyingChange = AtomicBoolean()

    init {

        // Fills the manager cache from the accessor of a new DataAccess before the first bind
        // needs it.
        getManager(getDataAccess().getManagerAccess())

        // RecyclerView only allows this while the adapter has no observers, so it has to be set in
        // init. getItemId returns the chat ID itself, which is also what the bind callbacks
        // compare against holder.itemId.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(

        holder: ChatListItemViewHolder,
        position: Int
    ) {

        val logMark = "onBindViewHolder :: Position = $position ::"

        synchronized(dataLock) {

            // Both sizes are read while holding the lock. getItemCount is data().size, so they
            // agree here, and the check catches binds for positions beyond a list that has shrunk.
            // For example, a bind for position 4 after the list dropped from 5 to 3 chats is
            // collapsed and logged.
            val dataSize = data().size
            val itemCount = itemCount

            if (position < 0 || position >= dataSize || position >= itemCount) {

                Console.error("$logMark Invalid position: $position, dataSize: $dataSize, itemCount: $itemCount")

                // The row is given zero height and hidden so it takes no space. Any failure doing
                // this is only logged, so binding never throws.
                try {

                    // Force the ViewHolder to have no height
                    val layoutParams = holder.itemView.layoutParams
                    layoutParams.height = 0
                    holder.itemView.layoutParams = layoutParams
                    holder.itemView.visibility = View.GONE

                } catch (e: Exception) {

                    Console.error("$logMark Failed to hide invalid item: ${e.message}")
                }

                return
            }

            // getItem also returns null for out-of-range positions, so null here means the wrapper
            // itself gave no ID for a position that is in range.
            val item = getItem(position)

            if (item == null) {

                Console.error("$logMark Null chat ID at position $position")
                return
            }

            // The lock only covers this method's own call. Work inside exec and the later UI hops
            // may run after the holder has been recycled, which is why the sort-criteria callback
            // checks holder.itemId again.
            exec {

                val item = item
                // Lowercased once, so matching is a case-insensitive substring test: the query
                // "ann" matches the alias "Joanna".
                val query = query.obtain().lowercase()
                // getDimension returns pixels as a float. This is used to give back height to
                // recycled holders that were collapsed to zero for an earlier row.
                val defaultHeight = context.resources.getDimension(R.dimen.chat_item_size)

                // May be null. A null entity never matches a non-empty query, and with an empty
                // query its row stays but none of its content is filled in.
                val chatEntity = SekurDataManager.obtain().get(item)

                if (chatEntity == null) {

                    Console.error("$logMark Chat instance is null")
                }

                var itemContainsQuery = true

                // An empty query matches every row, so nothing is looked up.
                if (query.isNotEmpty()) {

                    itemContainsQuery = false

                    val debugMark = "Match check :: Query='$query' :: Item=${chatEntity?.id} ::"

                    Console.log("$debugMark START")

                    // The alias is tested first, and participant contacts are only looked up when
                    // the alias does not match.
                    chatEntity?.alias?.lowercase()?.let {

                        if (it.contains(query)) {

                            itemContainsQuery = true
                        }
                    }

                    if (!itemContainsQuery) {

                        // Account IDs are used for search, while getChatContacts resolves the
                        // chat's contact IDs instead.
                        val accounts = chatEntity?.accountsIdsParsed ?: emptyList()

                        // forEach cannot break, so the itemContainsQuery check inside skips the
                        // contact lookup for every ID after the first match.
                        accounts.forEach { id ->

                            if (!itemContainsQuery) {

                                val contact = ContactsRepositorySingletonImpl.INSTANCE.getContactByAccountId(id, true)

                                // First name, email, last name and username are each tested; any
                                // one of them containing the query makes the row match.
                                contact.firstName?.lowercase()?.let {

                                    if (it.contains(query)) {

                                        itemContainsQuery = true
                                    }
                                }

                                contact.email?.lowercase()?.let {

                                    if (it.contains(query)) {

                                        itemContainsQuery = true
                                    }
                                }

                                contact.lastName?.lowercase()?.let {

                                    if (it.contains(query)) {

                                        itemContainsQuery = true
                                    }
                                }

                                contact.username?.lowercase()?.let {

                                    if (it.contains(query)) {

                                        itemContainsQuery = true
                                    }
                                }
                            }
                        }
                    }

                    Console.log("$debugMark END :: Matches=$itemContainsQuery")
                }

                // Every view change below runs on the UI thread, using the match flag worked out
                // above.
                onUI(context) {

                    if (itemContainsQuery) {

                        // Height is only restored when the dimension is positive. Besides the
                        // height, only mainLayout is made visible here.
                        if (defaultHeight > 0) {

                            // Force the ViewHolder to have some height
                            val layoutParams = holder.itemView.layoutParams
                            layoutParams.height = defaultHeight.toInt()
                            holder.itemView.layoutParams = layoutParams
                            holder.mainLayout.visibility = View.VISIBLE
                        }

                    } else {

                        // A non-matching row is collapsed exactly like an invalid position: zero
                        // height and GONE.
                        onUI(context) {

                            // Force the ViewHolder to have no height
                            val layoutParams = holder.itemView.layoutParams
                            layoutParams.height = 0
                            holder.itemView.layoutParams = layoutParams
                            holder.itemView.visibility = View.GONE
                        }
                    }

                    setViewWithFadeEffect(holder.itemView, false, {}, 200L, 0.25f, null)

                    // Ensure the chat entity is valid

                    if (chatEntity?.id != null && chatEntity.hasValidId()) {

                        // Content below is filled whether or not the row matched the query, so a
                        // collapsed row still gets its name and last message.
                        val chatId = chatEntity.id ?: 0L

                        val chatMark = "$logMark Chat ID = $chatId ${chatEntity.id} ::"

                        Console.log("%s %s", chatMark, "START")

                        // Initialize the last message text to an empty string
                        holder.setLastMessageText("", false, false)

                        exec {

                            // Drafts are only used when no search is active. During a search the
                            // map is empty, so rows show their real last message instead of a
                            // draft.
                            val drafts = if (query.isEmpty()) {

                                MemoryStorage.get("DRAFT_MESSAGE", Drafts())

                            } else {

                                null

                            }?.drafts ?: hashMapOf()

                            // Loaded off the UI thread, then logged from the UI thread before the
                            // content is chosen in a further exec block.
                            val lastMessage: MessageEntity? = chatEntity.getLastMessage(false)

                            onUiThread {

                                Console.log("$chatMark Last message = '${lastMessage?.getText()}'")

                                // Precedence: a draft for this chat, then the entity's last
                                // message, then the last message stored in the data manager,
                                // otherwise the "none" text. A stored message that is deleted
                                // shows empty text, whereas applyMessage labels a deleted entity
                                // message.
                                exec {

                                    if (drafts.containsKey(chatId)) {

                                        drafts[chatId]?.let {

                                            onUiThread {

                                                holder.setLastMessageDraft(it.messageText)
                                            }
                                        }

                                    } else if (lastMessage != null) {

                                        applyMessage(holder, lastMessage)

                                    } else if (getData()?.hasLastMessage(chatId) == true) {

                                        val storedLastMessage = getData()?.getLastMessage(chatId, false)

                                        if (storedLastMessage?.isDeleted == true) {

                                            holder.noLastMessage("")

                                        } else storedLastMessage?.let {

                                            applyMessage(holder, storedLastMessage)
                                        }

                                    } else {

                                        holder.noLastMessage(context.getString(R.string.last_message_none))
                                    }

                                    // Starts as the contact for the first account ID. It is
                                    // replaced by the first resolved chat contact when
                                    // getChatContacts returns any, and a lookup failure is
                                    // recorded and leaves it null.
                                    var firstContact: Contact? = null

                                    if (chatEntity.accountsIdsParsed.isNotEmpty()) {

                                        firstContact = try {

                                            ContactsManager.obtain().obtain()
                                                ?.getContactByAccountId(chatEntity.accountsIdsParsed[0])

                                        } catch (t: Throwable) {

                                            recordException(t)

                                            null
                                        }
                                    }

                                    // Everything from here on, including name, avatar, presence
                                    // and handlers, is set only if contact resolution and the
                                    // sort-criteria request both complete. A failure in either is
                                    // only recorded.
                                    getChatContacts(chatEntity, object : OnObtain<List<Contact>> {

                                        override fun onCompleted(data: List<Contact>) {

                                            onUiThread {

                                                val list = data

                                                Console.log("$chatMark Chat contacts count: ${list.count()}")

                                                if (list.isNotEmpty()) {

                                                    firstContact = list[0]
                                                }

                                                // Counted from account IDs, not from the resolved
                                                // contacts, so a group chat stays a group even when
                                                // some contacts can't be found.
                                                val numParticipants = chatEntity.accountsIdsParsed.size

                                                if (numParticipants > 0) {

                                                    Console.log("Participants count: %d", numParticipants)
                                                }

                                                val isGroupChat = numParticipants > 1

                                                val alias = chatEntity.alias

                                                // Asked on every bind, so a change of sort criterion
                                                // shows up in names the next time rows are bound.
                                                sortCriteria(

                                                    object : OnObtain<ChatComparator.Criteria> {

                                                        override fun onCompleted(criteria: ChatComparator.Criteria) {

                                                            onUiThread {

                                                                // The holder may have been rebound to another chat meanwhile.
                                                                if (holder.itemId != chatId) return@onUiThread

                                                                // A non-empty alias always wins. Otherwise USER_ID
                                                                // shows the first contact's email (for an e-mail
                                                                // chat contact) or username, and any other criterion
                                                                // shows the full name.
                                                                var contactName: String? = alias

                                                                if (isEmpty(contactName)) {

                                                                    if (criteria == ChatComparator.Criteria.USER_ID) {

                                                                        contactName = if (firstContact?.isEmailChatContact() == true) {

                                                                            firstContact?.email

                                                                        } else {

                                                                            firstContact?.username
                                                                        }

                                                                    } else {

                                                                        // With three account IDs and a first contact named
                                                                        // Ann Lee, the name becomes "Ann Lee + 2". With no
                                                                        // first contact the trimmed name is empty and only "
                                                                        // + 2" remains.
                                                                        contactName = "${firstContact?.firstName ?: ""} ${firstContact?.lastName ?: ""}".trim()

                                                                        if (isGroupChat) {

                                                                            contactName += " + ${numParticipants - 1}"
                                                                        }
                                                                    }
                                                                }

                                                                holder.setContactName(contactName)

                                                                if (isGroupChat) {

                                                                    holder.setGroupContactDefaultImage()

                                                                } else {

                                                                    // Set default image
                                                                    holder.setGroupContactDefaultImage(firstContact?.img512)

                                                                    var initials = ""

                                                                    // Initials are only built when the contact has no
                                                                    // img512. "ann" and "lee" give "AL" through the
                                                                    // default locale, and a contact with a picture gets
                                                                    // empty initials.
                                                                    if (TextUtils.isEmpty(firstContact?.img512)) {

                                                                        if (!TextUtils.isEmpty(firstContact?.firstName)) {

                                                                            initials += firstContact?.firstName?.substring(0, 1)?.uppercase(Locale.getDefault())
                                                                        }

                                                                        if (!TextUtils.isEmpty(firstContact?.lastName)) {

                                                                            initials += firstContact?.lastName?.substring(0, 1)?.uppercase(Locale.getDefault())
                                                                        }
                                                                    }

                                                                    holder.setInitials(initials)
                                                                }

                                                                var numParticipant = 0

                                                                // Defaults to Offline when the list is empty. The
                                                                // first non-email contact sets the presence, and any
                                                                // later contact with a different presence turns it
                                                                // into Other. For example, Online and then Away
                                                                // gives Other.
                                                                var presenceToSetForChat: PRESENCE = PRESENCE.Offline

                                                                // An e-mail chat contact or differing participant presences make the whole chat show PRESENCE.Other

                                                                for (contact in list) {

                                                                    if (contact.isEmailChatContact()) {

                                                                        presenceToSetForChat = PRESENCE.Other

                                                                        break
                                                                    }

                                                                    ++numParticipant

                                                                    val participantPresence = SIPUtil.presenceActivityTypeFromString(contact.presence)

                                                                    if (numParticipant > 1) {

                                                                        if (presenceToSetForChat.presence != participantPresence.presence) {

                                                                            if (presenceToSetForChat.presence != PRESENCE.Other.presence) {

                                                                                presenceToSetForChat = PRESENCE.Other
                                                                            }
                                                                        }

                                                                    } else {

                                                                        presenceToSetForChat = participantPresence
                                                                    }
                                                                }

                                                                // Presence is only shown for one-to-one chats, so
                                                                // the combined value only matters there.
                                                                if (isGroupChat) {

                                                                    holder.showPresence(false)

                                                                } else {

                                                                    holder.showPresence(true)
                                                                    holder.setPresence(presenceToSetForChat)
                                                                }

                                                                // The network check runs on Executor.MAIN, and the
                                                                // toast or bottom sheet follows on Executor.UI.
                                                                holder.setOnLongClickListener {

                                                                    Executor.MAIN.execute(Runnable {

                                                                        val isOffline = NetworkUtil.isOffline()

                                                                        Executor.UI.execute(Runnable {

                                                                            if (isOffline) {

                                                                                Toast.makeText(context, context.getString(R.string.offline_mode_disabled), Toast.LENGTH_SHORT).show()

                                                                            } else {

                                                                                listener.showBottomSheetFor(chatEntity)
                                                                            }
                                                                        })
                                                                    })

                                                                    true
                                                                }

                                                                // The ID is checked again when clicked, not taken
                                                                // from the bind-time chatId.
                                                                holder.setOnClickListener {

                                                                    if (chatEntity.id != null && chatEntity.hasValidId()) {

                                                                        chatEntity.id?.let {

                                                                            listener.openChat(it)
                                                                        }

                                                                    } else {

                                                                        Console.error("Invalid ID for the chat: %s", chatEntity)
                                                                    }
                                                                }

                                                                // The read state is computed in exec, and the
                                                                // indicator is switched on the UI thread. The
                                                                // nullable access on newMessageIndicator and
                                                                // mainLayout means a layout without them is skipped.
                                                                exec {

                                                                    val isRead = chatEntity.isRead()

                                                                    onUiThread {

                                                                        if (isRead) {

                                                                            holder.newMessageIndicator?.visibility = View.GONE

                                                                        } else {

                                                                            holder.newMessageIndicator?.visibility = View.VISIBLE
                                                                        }

                                                                        // mainLayout is only made visible when the chat has
                                                                        // at least one account ID.
                                                                        if (numParticipants > 0) {

                                                                            holder.mainLayout?.visibility = View.VISIBLE
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        // A failure here leaves the row with its last
                                                        // message text but without name, avatar, presence,
                                                        // handlers or read state.
                                                        override fun onFailure(error: Throwable) {

                                                            recordException(error)
                                                        }
                                                    }
                                                )
                                            }
                                        }

                                        override fun onFailure(error: Throwable) {

                                            recordException(error)
                                        }
                                    })
                                }
                            }
                        }

                    } else if (chatEntity != null) {

                        Console.error("onBindViewHolder :: Invalid ID for the chat: %s", chatEntity)
                    }
                }
            }
        }
    }

    /**
     * RecyclerView calls this only when it has no recycled holder of this view type to reuse.
     */
    override fun onCreateViewHolder(

        parent: ViewGroup,
        viewType: Int

    ): ChatListItemViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        // Inflating with the parent gives the row the parent's layout params, which the
        // zero-height and default-height code later changes; attachToRoot is false because
        // RecyclerView attaches rows itself.
        val view = inflater.inflate(R.layout.chat_list_item, parent, false)

        return ChatListItemViewHolder(view)
    }

    /**
     * Built lazily on first call from any method that needs data, under dataLock so only one
     * wrapper is ever made. The wrapper gets the chat-ID source from getDataAccess, plus callbacks
     * for logging push results and reacting to changes.
     */
    fun data(): ChatListWrapper {

        synchronized(dataLock) {

            wrap?.let {

                return it
            }

            val logMark = "Chat list adapter ::"

            val access = getDataAccess()

            // Maps each item to itself, since the list items already are chat IDs.
            val idObtain = object : ObtainParametrized<Long?, Long> {

                override fun obtain(param: Long): Long {

                    return param
                }
            }

            // Push results are only logged: a null result or one with success false counts as a
            // failure.
            val push = object : OnObtain<DataPushResult?> {

                override fun onCompleted(data: DataPushResult?) {

                    if (data != null && data.success) {

                        Console.log("$logMark Data pushed successfully")

                    } else {

                        Console.error("$logMark Data push failed")
                    }
                }

                override fun onFailure(error: Throwable) {

                    error.message?.let {

                        Console.error("$logMark ERROR :: '$it'")

                    } ?: run {

                        Console.error("$logMark ERROR :: '${error::class.simpleName}'")
                    }
                }
            }

            // Only changes reported as changed reach doOnChange; the rest are just logged.
            val change = object : OnChangeCompleted {

                override fun onChange(action: String, changed: Boolean) {

                    Console.log("$logMark On change :: START :: Action='$action', Changed=$changed")

                    if (changed) {

                        doOnChange(action)
                    }
                }
            }

            val tag = "ChatList.Adapter"
            val validate = true

            // The validate flag and tag are passed through unchanged.
            val wrapper = ChatListWrapper(tag, idObtain, access, validate, change, push, sortFilters)

            wrap = wrapper

            Console.log("$logMark List wrapper initialized :: ${wrapper.hashCode()}")

            return wrapper
        }
    }

    /**
     * The first call may build the wrapper, so even the item count can trigger the initial chat-ID
     * load.
     */
    override fun getItemCount() = synchronized(dataLock) { data().size }

    /**
     * Returns null outside 0 until size minus one. With 3 chats, positions 0 to 2 return IDs and
     * position 3 returns null.
     */
    fun getItem(position: Int): Long? {

        synchronized(dataLock) {

            val dataSize: Int = data().size

            return if (position < 0 || position >= dataSize) {

                null

            } else {

                data().get(position)
            }
        }
    }

    /**
     * With stable IDs this is the chat ID. -1 equals RecyclerView.NO_ID and is returned for
     * invalid positions and missing items.
     */
    override fun getItemId(position: Int): Long {

        synchronized(dataLock) {

            val dataSize: Int = data().size
            // This call takes dataLock again inside the block, which works because the lock is
            // reentrant.
            val itemCount = getItemCount()

            if (position < 0 || position >= dataSize || position >= itemCount) {

                Console.error("getItemId :: Invalid position: $position, dataSize: $dataSize, itemCount: $itemCount")

                return -1L
            }

            val item = getItem(position)

            return item ?: -1
        }
    }

    /**
     * Builds the preview line for one message and sets it on the UI thread together with its
     * formatted time.
     */
    private fun applyMessage(holder: ChatListItemViewHolder, message: MessageEntity) {

        var decoratedText: CharSequence? = ""
        var isMessageDeleted = false

        val fileShare = getShare(message)

        // A file share whose share record exists is described by its file, even if it is also
        // deleted. When the share record is missing, the deleted and text checks apply instead.
        if (message.isFileShare() && fileShare != null) {

            if (fileShare.isAudioMessage()
                || fileShare.filename?.contains(context.getString(R.string.audio_message_file)) == true
                || fileShare.filename?.contains("Privatalk Audio Message") == true) {

                decoratedText = context.getString(R.string.audio_message)

            } else {

                decoratedText = fileShare.filename ?: ""
            }

        } else if (message.isDeleted) {

            isMessageDeleted = true
            decoratedText = context.getString(R.string.deleted_message)

        } else {

            decoratedText = message.getText() ?: ""
        }

        onUiThread {

            holder.setLastMessageText(decoratedText.toString(), message.isFileShare(), isMessageDeleted)

            // The creation date goes through DateUtil.applyTimezone before formatting.
            val date = DateUtil.applyTimezone(message.dateCreated)
            holder.setLastMessageTime(formatLastMessageTime(date))
        }
    }

    /**
     * Formats the date in long style and the time in short style using the default locale, and
     * passes them, date first, as the two format arguments of chat_message_status_ago.
     */
    private fun formatLastMessageTime(date: Date): String {

        val data = arrayOf(
            DateFormat.getDateInstance(DateFormat.LONG).format(date),
            DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
        )

        return context.getString(R.string.chat_message_status_ago, *data)
    }

    /**
     * Runs for every change the wrapper reports as changed. It may send a broadcast and then
     * refreshes the whole list.
     */
    private fun doOnChange(action: String) {

        // getAndSet returns the previous value, so a call made while another is in progress
        // returns at once and is not queued.
        if (applyingChange.getAndSet(true)) {

            return
        }

        // The broadcast is only sent while the host activity is not paused, through the
        // application context.
        if (!context.isPaused()) {

            BaseApplication.takeContext().sendBroadcast(
                Intent("MessageHandlerImpl.ACTION_MESSAGE_RECEIVED")
            )
        }

        // The whole list is refreshed; stable IDs let RecyclerView match holders to chats
        // afterwards.
        onUI(context) {

            notifyDataSetChanged()
        }

        // The flag is cleared as soon as onUI returns, so it only blocks calls that overlap this
        // method's body.
        applyingChange.set(false)
    }

    /**
     * Returns the share record for a message with a non-null, valid ID by looking it up by message
     * ID in the current data; otherwise returns null.
     */
    private fun getShare(message: MessageEntity?): FileShareEntity? {

        if (message != null && message.id != null && message.hasValidId()) {

            message.id?.let {

                return getData()?.shares?.getByMessageId(it)
            }
        }

        return null
    }

    /**
     * Each call asks SekurDataManager again; nothing is cached here, unlike the manager field.
     */
    private fun getData() = getDataManager().obtain()

    private fun getDataManager() = SekurDataManager.Companion.obtain()

    /**
     * Builds a new DataAccess on every call. Its obtain lists every chat identifier from the
     * cached manager, and the linked managers are handed over with it.
     */
    private fun getDataAccess() = object : DataAccess<Long, SekurDataManager>(

        object : Obtain<SekurDataManager> {

            override fun obtain() = SekurDataManager.obtain()
        },

        getLinkedManagers()

    ) {

        override fun obtain(): Collection<Long> {

            try {

                val manager: SekurDataManager? = this@ChatListAdapter.getManager(getManagerAccess())

                val chats = manager?.obtain()?.chats

                // A missing manager or missing chats gives an empty list rather than an error.
                val allChatEntities = chats?.allIdentifiers ?: emptyList()

                val info = "${TAG.trim()} List init :: Count=${allChatEntities.size}, Chats=${chats?.hashCode()}"

                Console.log(info)

                return allChatEntities

            } catch (t: Throwable) {

                // Any failure while listing is recorded and treated as an empty chat list.
                recordException(t)

                return emptyList()
            }
        }
    }

    /**
     * The list is rebuilt on each obtain, so it reflects the MessagesManager instances present at
     * that moment.
     */
    private fun getLinkedManagers() = object : Obtain<List<Obtain<DataManagement<*>>>> {

        override fun obtain(): List<Obtain<DataManagement<*>>> {

            // Each MessagesManager instance is wrapped in an Obtain that always returns that same
            // instance.
            val list: MutableList<Obtain<DataManagement<*>>> = MessagesManager.INSTANCES.values.toList().prepack {

                object : Obtain<DataManagement<*>> {

                    override fun obtain(): DataManagement<*> = it
                }

            }.toMutableList()

            // ContactsManager is appended after the message managers and fetched again on each
            // obtain.
            list.add(

                object : Obtain<DataManagement<*>> {

                    override fun obtain(): DataManagement<*> {

                        return ContactsManager.obtain() as DataManagement<*>
                    }
                }
            )

            return list
        }
    }

    /**
     * Returns the cached manager if there is one. Otherwise it obtains one and caches the result,
     * even when that result is null.
     */
    fun getManager(managerAccess: Obtain<SekurDataManager>): SekurDataManager? {

        manager?.let { return it }

        try {

            manager = managerAccess.obtain()

            return manager

        } catch (t: Throwable) {

            // A throwing accessor is recorded and gives null, leaving the cache as it was.
            recordException(t)
            return null
        }
    }

    /**
     * Resolves a chat's participants to contacts in exec and reports the list, or any thrown
     * error, to the given callback.
     */
    private fun getChatContacts(chat: ChatEntity?, obtain: OnObtain<List<Contact>>) {

        // Errors thrown inside the block go to obtain.onFailure instead of onCompleted.
        exec(failure = {

            obtain.onFailure(it)

        }) {

            val result: MutableList<Contact> = LinkedList()

            // A null chat or one without a valid ID completes with an empty list and does not
            // fail.
            if (chat != null && chat.id != null && chat.hasValidId()) {

                // These are contact IDs, looked up with getContactById, unlike the account IDs
                // used for search and the first-contact lookup.
                val participants = chat.takeContactIdsParsed("chatListAdapter.getChatContacts")

                chat.let {

                    if (participants.isNotEmpty()) {

                        participants.forEach { participant ->

                            val participantId: Long = participant.toLong()
                            // Zero IDs are logged and skipped, and IDs with no stored contact are
                            // silently left out, so the result can be shorter than the participant
                            // list.
                            if (participantId != 0L) {

                                ContactsRepositorySingletonImpl.INSTANCE.getContactById(participantId, true)?.let {

                                    result.add(it)
                                }

                            } else {

                                Console.error("Invalid account ID detected")
                            }
                        }
                    }
                }
            }

            // Completed from within exec, not on the UI thread; the caller switches to the UI
            // thread itself.
            obtain.onCompleted(result)
        }
    }

}
