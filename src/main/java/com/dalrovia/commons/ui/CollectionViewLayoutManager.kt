package com.dalrovia.commons.ui

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalrovia.commons.logging.Console

/**
 * Vertical list layout that survives the adapter's data changing between a notify and the next
 * layout pass, instead of crashing on RecyclerView's inconsistency check.
 */
open class CollectionViewLayoutManager(context: Context?) : LinearLayoutManager(context) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {

        try {

            super.onLayoutChildren(recycler, state)

        } catch (e: IndexOutOfBoundsException) {

            Console.warning("CollectionViewLayoutManager :: Layout skipped :: %s", e.message)
        }
    }

    override fun supportsPredictiveItemAnimations() = false
}
