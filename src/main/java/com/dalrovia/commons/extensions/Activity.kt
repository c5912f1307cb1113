/*
 * View and Context helpers: padding a view clear of system bars and cutouts, showing a toast from
 * any thread, and opening a share chooser for a link.
 */
package com.dalrovia.commons.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment

import com.dalrovia.commons.execution.Executor

import java.util.WeakHashMap

// The padding each view had before insets were first added to it.
private val basePaddings = WeakHashMap<View, IntArray>()

/**
 * Pads the fragment's view by the system bars and display cutout it overlaps.
 */
fun DialogFragment.fitInsideSystemBoundaries() {

    // Does nothing while the fragment has no view.
    view?.fitInsideSystemBoundaries()
}

fun View.fitInsideSystemBoundaries() {

    // The first call records the view's padding, and later calls and each insets pass add the bars
    // to it: a top padding of 8 with a 24 bar stays 32 instead of growing.
    val base = synchronized(basePaddings) {

        basePaddings.getOrPut(this) {

            intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
    }

    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->

        val bars = insets.getInsets(

            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )

        v.setPadding(base[0] + bars.left, base[1] + bars.top, base[2] + bars.right, base[3] + bars.bottom)

        insets
    }

    // Asks for an insets pass now instead of waiting for the next one.
    ViewCompat.requestApplyInsets(this)
}

fun Context.toast(resId: Int) {

    val show = { Toast.makeText(this, resId, Toast.LENGTH_SHORT).show() }

    // Toasts are shown on the main thread; from any other thread the call is posted there.
    if (isOnMainThread()) show() else Executor.UI.execute(show)
}

/**
 * Offers the link to the apps that share plain text.
 */
fun shareLink(context: Context, subject: String, link: String, title: String) {

    val send = Intent(Intent.ACTION_SEND).apply {

        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, link)
    }

    val chooser = Intent.createChooser(send, title)

    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
    // context.
    if (context !is Activity) {

        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    context.startActivity(chooser)
}
