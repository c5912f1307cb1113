/*
 * Orders chat entries for a list by one of four selectable keys: time of the newest message,
 * display name, combined presence of the chat's contacts, or the smallest contact username. Each
 * key breaks ties on the chat id, and the result is negated for descending order. Messages come
 * from SekurDataManager, and contacts come from ContactsManager or the contacts repository. Any
 * failure in those lookups falls back to ordering by id in the requested direction. Criteria and
 * order are mutable, so set them before a sort starts, since changing them mid-sort breaks the
 * comparator contract.
 */
package ch.dalnelin.privatalk.commons.feature.chat.list.impl

import android.os.Looper
import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.data.MessageEntity
import ch.dalnelin.privatalk.commons.data.PRESENCE
import ch.dalnelin.privatalk.commons.data.contact.Contact
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.feature.contact.impl.ContactsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.util.SIPUtil
import ch.dalnelin.privatalk.commons.util.Util
import com.dalrovia.commons.data.wrapper.OpenWrapper
import com.dalrovia.commons.extensions.isEmpty
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import java.text.Collator
import java.util.Date
import java.util.Locale

/**
 * offline is passed to the contacts repository when presence is read, and it is part of
 * identifier.
 */
class ChatComparator(private val offline: Boolean) : Comparator<ChatEntity?> {

    enum class Criteria {
        LAST_MESSAGE_TIME,
        CONTACT_NAME,
        PRESENCE,
        USER_ID
    }

    enum class Order {
        ASC,
        DESC
    }

    /**
     * Together with DESC below, the default puts the most recently active conversation first.
     */
    var criteria: Criteria = Criteria.LAST_MESSAGE_TIME
    /**
     * Nullable, but every branch checks only for DESC, so null behaves exactly like ASC.
     */
    var order: ChatComparator.Order? = ChatComparator.Order.DESC
    /**
     * PRIMARY strength compares only base letters, so case and accents are ignored: "émile" and
     * "Emile" tie and fall through to the next tie-breaker.
     */
    private val collator = Collator.getInstance(Locale.getDefault()).apply {
        strength = Collator.PRIMARY
    }

    /**
     * Concatenates the three settings, e.g. "CONTACT_NAMEASCtrue", so two comparators with the
     * same settings give the same string.
     */
    val identifier: String
        get() = "$criteria$order$offline"

    override fun compare(
        chat1: ChatEntity?,
        chat2: ChatEntity?
    ): Int {
        // Nulls sort before any chat in both directions, because this check runs before order is
        // applied.
        if (chat1 == null && chat2 == null) return 0
        if (chat1 == null) return -1
        if (chat2 == null) return 1

        return try {
            // A missing id counts as 0, so two chats without ids tie in every id-based fallback.
            val chatId1 = chat1.id ?: 0L
            val chatId2 = chat2.id ?: 0L

            when (criteria) {
                Criteria.LAST_MESSAGE_TIME -> {
                    // Don't access the database from the main thread
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        // On the main thread no lookup happens: the error is recorded and the pair
                        // is ordered by id, so a list sorted there ends up in plain id order.
                        recordException(IllegalStateException("Comparing on main thread"))
                        return if (order == ChatComparator.Order.DESC) {
                            chatId2.compareTo(chatId1)
                        } else {
                            chatId1.compareTo(chatId2)
                        }
                    }

                    var lastMessage1OpenWrapper = OpenWrapper<MessageEntity>()
                    var lastMessage2OpenWrapper = OpenWrapper<MessageEntity>()

                    // Both this manager lookup and its obtain() may throw or return null, and each
                    // of those cases returns the same id ordering as the outer fallback.
                    val messagesManager = try {

                        SekurDataManager.obtain()

                    } catch (e: Exception) {

                        recordException(e)
                        return if (order == ChatComparator.Order.DESC) {
                            chatId1.compareTo(chatId2) * -1
                        } else {
                            chatId1.compareTo(chatId2)
                        }
                    }

                    if (messagesManager == null) {

                        return if (order == ChatComparator.Order.DESC) {
                            chatId1.compareTo(chatId2) * -1
                        } else {
                            chatId1.compareTo(chatId2)
                        }
                    }

                    val messages = try {

                        messagesManager.obtain()

                    } catch (e: Exception) {

                        Console.warning("ChatComparator: Failed to obtain messages manager: ${e.message}")
                        return if (order == ChatComparator.Order.DESC) {
                            chatId1.compareTo(chatId2) * -1
                        } else {
                            chatId1.compareTo(chatId2)
                        }
                    }

                    if (messages == null) {

                        return if (order == ChatComparator.Order.DESC) {
                            chatId1.compareTo(chatId2) * -1
                        } else {
                            chatId1.compareTo(chatId2)
                        }
                    }

                    // Holds the first lookup failure; if reading the first chat's message throws,
                    // the second chat is not read at all.
                    var ex1: Exception? = null

                    try {
                        lastMessage1OpenWrapper.data = messages.getLastMessage(chatId1)
                    } catch (e: Exception) {
                        ex1 = e
                    }

                    if (ex1 == null) {
                        try {
                            lastMessage2OpenWrapper.data = messages.getLastMessage(chatId2)
                        } catch (e: Exception) {
                            ex1 = e
                        }
                    }

                    if (ex1 == null) {

                        try {
                            // A chat without messages counts as dated at the epoch, so in DESC it
                            // sinks below every chat that has a message.
                            val lastMessage1 = lastMessage1OpenWrapper.data?.dateCreated ?: Date(0)
                            val lastMessage2 = lastMessage2OpenWrapper.data?.dateCreated ?: Date(0)

                            var result = lastMessage1.compareTo(lastMessage2)

                            // Equal timestamps, including two chats without messages, fall back to
                            // the id so the result is deterministic.
                            if (result == 0) {

                                result = chatId1.compareTo(chatId2)
                            }

                            // Example in DESC: last messages at 10:00 and 11:00 compare negative,
                            // the negation makes it positive, so the 11:00 chat comes first.
                            return if (order == ChatComparator.Order.DESC) {
                                result * -1
                            } else {
                                result
                            }

                        } catch (e: Exception) {

                            ex1 = e
                        }

                    } else {
                        Console.warning("ChatComparator: Failed to get last messages, using ID comparison: ${ex1.message}")
                        return if (order == ChatComparator.Order.DESC) {
                            chatId1.compareTo(chatId2) * -1
                        } else {
                            chatId1.compareTo(chatId2)
                        }
                    }

                    // Reached only when reading dateCreated or comparing the dates threw; that
                    // error is recorded and the ids decide.
                    if (ex1 != null) {

                        recordException(ex1)
                    }

                    // chatId2.compareTo(chatId1) is the reversed ascending result, so DESC puts
                    // higher ids first and ASC lower ids first, matching the other fallbacks.
                    if (order == ChatComparator.Order.DESC) {

                        chatId2.compareTo(chatId1)

                    } else {

                        chatId2.compareTo(chatId1) * -1
                    }
                }

                Criteria.CONTACT_NAME -> {

                    // Contacts are matched by the chat owner's account id; a chat with no owner
                    // looks up account 0.
                    val contacts = ContactsManager.obtain().obtain()

                    val contact1 = contacts?.getContactByAccountId(chat1.owner ?: 0L)
                    val contact2 = contacts?.getContactByAccountId(chat2.owner ?: 0L)

                    val name1 = getDisplayName(chat1, contact1)
                    val name2 = getDisplayName(chat2, contact2)

                    // Names that tie, e.g. two chats both aliased "Team", are ordered by id.
                    val result = collator.compare(name1, name2)
                    val finalResult = if (result == 0) {
                        chatId1.compareTo(chatId2)
                    } else {
                        result
                    }

                    if (order == ChatComparator.Order.DESC) {
                        finalResult * -1
                    } else {
                        finalResult
                    }
                }

                Criteria.PRESENCE -> {

                    // getPresence reduces each chat's contacts to one PRESENCE value. The values
                    // are turned back into strings so Util.compareActivityTypes can rank them, and
                    // that ranking decides the primary order.
                    val presence1 = getPresence(chat1)
                    val presence2 = getPresence(chat2)

                    var result = Util.compareActivityTypes(
                        SIPUtil.presenceStringFromActivityType(presence1),
                        SIPUtil.presenceStringFromActivityType(presence2)
                    )

                    // Equal presence falls back to display name, then raw username, then id, each
                    // step used only when the previous one ties.
                    if (result == 0) {

                        val contacts = ContactsManager.obtain().obtain()

                        val contact1 = contacts?.getContactByAccountId(chat1.owner ?: 0L)
                        val contact2 = contacts?.getContactByAccountId(chat2.owner ?: 0L)

                        val name1 = getDisplayName(chat1, contact1)
                        val name2 = getDisplayName(chat2, contact2)

                        result = collator.compare(name1, name2)

                        if (result == 0) {

                            // A missing contact compares as an empty username.
                            result = collator.compare(
                                contact1?.username ?: "",
                                contact2?.username ?: ""
                            )
                        }

                        if (result == 0) {

                            result = chatId1.compareTo(chatId2)
                        }
                    }

                    if (order == ChatComparator.Order.DESC) {

                        result * -1

                    } else {

                        result
                    }
                }

                Criteria.USER_ID -> {
                    val contacts = ContactsManager.obtain().obtain()
                    // Unlike the name and presence keys, this reads every contact of the chat by
                    // chat id rather than only the owner's contact.
                    val contacts1 = contacts?.getContactsByChatId(chat1.id ?: 0L) ?: emptyMap()
                    val contacts2 = contacts?.getContactsByChatId(chat2.id ?: 0L) ?: emptyMap()

                    // Picks the alphabetically smallest non-empty username in case-sensitive
                    // String order; e.g. "zoe", "bob" and "" give "bob". A chat with no usable
                    // username yields "", which the collator puts before any name.
                    val id1 = contacts1.values.mapNotNull { it?.username }
                        .filter { it.isNotEmpty() }
                        .sorted()
                        .firstOrNull() ?: ""
                    val id2 = contacts2.values.mapNotNull { it?.username }
                        .filter { it.isNotEmpty() }
                        .sorted()
                        .firstOrNull() ?: ""

                    val result = collator.compare(id1, id2)
                    val finalResult = if (result == 0) {
                        chatId1.compareTo(chatId2)
                    } else {
                        result
                    }

                    if (order == ChatComparator.Order.DESC) {
                        finalResult * -1
                    } else {
                        finalResult
                    }
                }
            }
        } catch (e: Exception) {
            // Any other exception, for example from the contact lookups, is recorded and the pair
            // falls back to id order in the requested direction.
            recordException(e)
            val chatId1 = chat1.id ?: 0L
            val chatId2 = chat2.id ?: 0L
            if (order == ChatComparator.Order.DESC) {
                chatId1.compareTo(chatId2) * -1
            } else {
                chatId1.compareTo(chatId2)
            }
        }
    }

    /**
     * Example: with a blank alias, firstName "Ana" and a null lastName, the result is "Ana". With
     * no contact and owner 42 it is "User 42", and with owner 0 or below it is "Unknown".
     */
    private fun getDisplayName(chat: ChatEntity?, contact: Contact?): String {
        // Priority: alias > contact name > contact username > owner ID
        chat?.alias?.takeIf { !isEmpty(it) }?.let { return it }

        contact?.let { c ->
            val first = c.firstName?.takeIf { !isEmpty(it) } ?: ""
            val last = c.lastName?.takeIf { !isEmpty(it) } ?: ""
            // Dropping empty parts keeps a lone first or last name free of a stray space.
            val fullName = listOf(first, last).filter { it.isNotEmpty() }.joinToString(" ")
            if (fullName.isNotEmpty()) return fullName

            c.username?.takeIf { !isEmpty(it) }?.let { return it }
        }

        return chat?.owner?.let { ownerId ->
            if (ownerId > 0) "User $ownerId" else "Unknown"
        } ?: "Unknown"
    }

    /**
     * Example: contacts that are Online, Away and Busy give Away, and Online and Busy give Busy.
     * No contacts, or contacts in none of those three states, leave Offline.
     */
    private fun getPresence(chat: ChatEntity): PRESENCE {
        var result = PRESENCE.Offline

        val contacts = ContactsRepositorySingletonImpl.INSTANCE.getContacts(
            chat,
            offline,
            "chatComparator.getPresence"
        )

        // Each later pass overrides the earlier ones: Away wins over Busy, Busy over Online
        contacts.forEach { contact ->
            contact?.let {
                val presence = SIPUtil.presenceActivityTypeFromString(it.presence)
                if (presence == PRESENCE.Online) {
                    result = presence
                }
            }
        }

        contacts.forEach { contact ->
            contact?.let {
                val presence = SIPUtil.presenceActivityTypeFromString(it.presence)
                if (presence == PRESENCE.Busy) {
                    result = presence
                }
            }
        }

        contacts.forEach { contact ->
            contact?.let {
                val presence = SIPUtil.presenceActivityTypeFromString(it.presence)
                if (presence == PRESENCE.Away) {
                    result = presence
                }
            }
        }

        return result
    }
}
