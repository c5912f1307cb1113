/*
 * Reorders a shared set of chat ids once a chat comparator arrives. Each id is looked up through
 * the fragment's manager, the found chats are sorted, and their ids are moved to the end of the
 * set in sorted order. The wrapped callback gets true when a comparator was given and false when
 * it was null, and a failure to obtain the comparator is passed on unchanged.
 */
package ch.dalnelin.privatalk.fragment

import ch.dalnelin.privatalk.commons.data.ChatEntity
import ch.dalnelin.privatalk.commons.feature.chat.list.impl.ChatComparator
import com.dalrovia.commons.extensions.log
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain
import java.util.concurrent.CopyOnWriteArraySet

internal class SortComparatorCallback(

    val tag: String,
    val callback: OnObtain<Boolean>,
    val what: CopyOnWriteArraySet<Long>,
    val fragment: ChatListFragment

) : OnObtain<ChatComparator?> {

    override fun onCompleted(comparator: ChatComparator?) {

        Console.log("$tag Comparator obtained :: Data='${comparator?.order?.name},${comparator?.criteria?.name}'")

        comparator?.let { comp ->

            Console.log("$tag Performing the sort operation")

            // Only chats that were found end up here. If the sort throws, the error is recorded
            // and these ids are still applied below in their current order.
            val toSort = mutableListOf<ChatEntity>()

            // Ids whose lookup throws or returns null are skipped, so they stay unsorted in the
            // set below.
            what.forEach {

                try {

                    fragment.manager()?.get(it)?.let { chat ->

                        toSort.add(chat)
                    }

                } catch (e: Throwable) {

                    e.recordException()
                }
            }

            Console.log("$tag Data for sorting prepared :: Size=${toSort.size}")

            try {

                toSort.sortWith(comp)

                Console.log("$tag END :: Data sorted :: " +

                        "Size=${toSort.size} :: ${toSort.firstOrNull()?.id}.${toSort.lastOrNull()?.id}")

            } catch (e: Throwable) {

                e.recordException()
            }

            val idsOnly = mutableListOf<Long>()

            toSort.forEach {

                // A chat with a null id is dropped here, so the id it was fetched by keeps its old
                // place in the set.
                it.id?.let { id ->

                    idsOnly.add(id)
                }
            }

            // The sorted ids are moved to the end in sorted order, which CopyOnWriteArraySet keeps
            // on iteration; ids that were not collected stay in the set.
            what.removeAll(idsOnly.toSet())
            what.addAll(idsOnly)

            Console.log("$tag END :: Data applied :: Size=${what.size} :: ${what.firstOrNull()}.${what.lastOrNull()}")

            callback.onCompleted(true)
        }

        // A non-null comparator already completed the callback with true above, so this branch
        // reports only the null case.
        if (comparator == null) {

            callback.onCompleted(false)
        }
    }

    override fun onFailure(error: Throwable) {

        error.log("$tag Obtaining comparator failed :: Error='%s'")

        callback.onFailure(error)
    }
}
