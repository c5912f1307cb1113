/*
 * Shows one queued message row. initialize picks the text to display, using the message text or,
 * when that is empty, the file name taken from the item's path. initializeView then looks up the
 * row's views, writes that text and turns text selection off, so the text appears only after
 * initialize has run.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.activity.message.MessageListActivityQueuedItem

import com.dalrovia.commons.extensions.isNotEmpty

import java.io.File

class QueuedMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var root: View? = itemView
    private var message: String = ""
    private var layout: MessageViewHolderView? = null
    private var messageTextView: TextView? = null

    /**
     * The views are looked up again on every bind, so a recycled holder shows only the newest
     * queued item's text.
     */
    private fun initializeView() {

        layout = root?.findViewById(R.id.message)
        messageTextView = root?.findViewById(R.id.message_text)
        messageTextView?.text = message
        messageTextView?.setTextIsSelectable(false)

    }

    fun initialize(message: MessageListActivityQueuedItem) {

        // Queued attachments have no text, so the file name is shown instead
        this.message = if (message.text.isNotEmpty()) {

            message.text
        }

        else {

            // Only the last segment of the path is kept, so "/data/files/photo.jpg" is shown as
            // "photo.jpg".
            File(message.path).name
        }

        initializeView()
    }
}
