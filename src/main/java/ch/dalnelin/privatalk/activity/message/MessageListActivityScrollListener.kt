/*
 * Watches vertical scrolling of the activity's list to show or hide its scroll button and to
 * finish a deferred scroll to the bottom. It reads and writes activity state: scrollDistance,
 * isScrolling and pendingScrollToBottom.
 */
package ch.dalnelin.privatalk.activity.message

import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MessageListActivityScrollListener(private val activity: MessageListActivity) :
    RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        super.onScrolled(recyclerView, dx, dy)

        // dy is negative when scrolling up. With scrollOffset 100, moving up 60 then 50 gives
        // -110, which shows the button and resets the total. Each toggle needs a fresh run past
        // the offset.
        activity.scrollDistance += dy

        if (activity.scrollDistance < -activity.scrollOffset) {

            activity.scrollDistance = 0

            activity.scrollButton?.visibility = View.VISIBLE

        } else if (activity.scrollDistance > activity.scrollOffset) {

            activity.scrollDistance = 0

            activity.scrollButton?.visibility = View.GONE
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {

        super.onScrollStateChanged(recyclerView, newState)

        when (newState) {

            RecyclerView.SCROLL_STATE_IDLE -> {

                // Every idle state also schedules the button to hide 2000 ms later.
                activity.isScrolling.set(false)

                // Hide the scroll button
                Handler().postDelayed({ activity.scrollButton?.visibility = View.GONE }, 2000)

                // Ensure that the last item is visible after scrolling stops
                if (activity.pendingScrollToBottom.get()) {

                    activity.listView?.postDelayed({

                        // getAndSet consumes the flag once after the 200 ms delay; if it was
                        // cleared meanwhile, nothing scrolls.
                        if (activity.pendingScrollToBottom.getAndSet(false)) {

                            activity.performSafeScrollToBottom("after-scroll-idle")
                        }

                    }, 200)
                }
            }

            // A drag and a fling's settling both count as scrolling.
            RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {

                // User is actively scrolling
                activity.isScrolling.set(true)
            }
        }
    }
}
