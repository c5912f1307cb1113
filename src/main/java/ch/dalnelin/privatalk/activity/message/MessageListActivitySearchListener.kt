/*
 * Passes each change of the search text to activity.filterMessagesList, so filtering follows
 * typing; submit only reports the event handled.
 */
package ch.dalnelin.privatalk.activity.message

import androidx.appcompat.widget.SearchView

class MessageListActivitySearchListener(private val activity: MessageListActivity) :
    SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String?): Boolean {

        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {

        activity.filterMessagesList(newText)

        return true
    }
}
