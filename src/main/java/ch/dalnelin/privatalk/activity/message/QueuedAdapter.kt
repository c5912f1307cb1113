/*
 * RecyclerView adapter for MessageListActivityQueuedItem entries held in its public mutable items
 * list. It inflates queued_message_item rows into QueuedMessageViewHolder and binds each item
 * through holder.initialize. Nothing here notifies the adapter of changes, so code that edits
 * items must do that itself.
 */
package ch.dalnelin.privatalk.activity.message

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.feature.chat.view_holder.QueuedMessageViewHolder
import com.dalrovia.commons.logging.Console

class QueuedAdapter : RecyclerView.Adapter<QueuedMessageViewHolder>() {

    val items: MutableList<MessageListActivityQueuedItem> = mutableListOf<MessageListActivityQueuedItem>()

    override fun onBindViewHolder(holder: QueuedMessageViewHolder, position: Int) {

        // A position past the end of the list is logged and the row is left unbound rather than
        // throwing.
        if (position >= items.size) {

            Console.error("Invalid position: %d, messages count: %d", position, items.size)

            return
        }

        val current = items[position]

        Console.log("Binding message: %s", current)

        holder.initialize(current)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueuedMessageViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.queued_message_item, parent, false)

        return QueuedMessageViewHolder(view)
    }

    override fun getItemCount(): Int = items.size
}
