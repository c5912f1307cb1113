/*
 * Extends ListWrapper to post-process the chat ID collection it loads. Before the result reaches
 * the caller, each non-null ID is passed to MessagesManager.obtain, and
 * registerLinkedManagersDataPushListener is called when at least one ID came back. Failures are
 * forwarded unchanged to the caller's callback.
 */
package ch.dalnelin.privatalk.feature.chat

import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager

import com.dalrovia.commons.data.access.DataAccess
import com.dalrovia.commons.data.wrapper.list.ListWrapper
import com.dalrovia.commons.filtering.FilterAsync
import com.dalrovia.commons.management.DataPushResult
import com.dalrovia.commons.modification.OnChangeCompleted
import com.dalrovia.commons.obtain.ObtainParametrized
import com.dalrovia.commons.obtain.OnObtain

class ChatListWrapper constructor(
    identifier: String,
    identifierObtainer: ObtainParametrized<Long?, Long>,
    access: DataAccess<Long, SekurDataManager?>? = null,
    secured: Boolean,
    completed: OnChangeCompleted? = null,
    setObtain: OnObtain<DataPushResult?>? = null,
    defaultFilters: List<FilterAsync<Long>> = emptyList()
) : ListWrapper<Long, Long, SekurDataManager?>(
    identifier,
    accessProvider = null,
    access,
    identifierObtainer,
    secured,
    completed,
    setObtain,
    defaultFilters
) {

    override fun getCollection(from: String, collectionCallback: OnObtain<Collection<Long>?>) {

        super.getCollection(from, object : OnObtain<Collection<Long>?> {

            override fun onCompleted(data: Collection<Long>?) {

                // For a null or empty collection, both the obtain calls and the listener
                // registration are skipped.
                if (!data.isNullOrEmpty()) {

                    data.forEach { id ->

                        id?.let { MessagesManager.obtain(it) }
                    }

                    registerLinkedManagersDataPushListener()
                }

                // Null and non-positive IDs are dropped, so [5, 0, null, -2] reaches the caller as
                // [5]; a null collection stays null.
                collectionCallback.onCompleted(data?.filter { (it ?: 0L) > 0 })
            }

            override fun onFailure(error: Throwable) {

                collectionCallback.onFailure(error)
            }
        })
    }
}
