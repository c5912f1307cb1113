package com.dalrovia.commons.ui

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

/**
 * The RecyclerView that shows a ListWrapper's items.
 */
open class CollectionView @JvmOverloads constructor(

    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0

) : RecyclerView(context, attrs, defStyleAttr)
