package com.dalrovia.commons.extensions

import android.view.View
import android.widget.TextView

private const val TEXT_FADE_MILLIS = 300L

fun TextView.setTextWithFadeEffect(fadeEnabled: Boolean, text: CharSequence) {

    if (!fadeEnabled || this.text.toString() == text.toString()) {

        this.text = text

        return
    }

    setViewWithFadeEffect(this, true, { this.text = text }, TEXT_FADE_MILLIS, 0f, null)
}

/**
 * Applies change and fades the view in from minAlpha. With fadeOutFirst the view first fades out
 * to minAlpha and change runs in between; duration covers the whole effect.
 */
fun setViewWithFadeEffect(

    view: View,
    fadeOutFirst: Boolean,
    change: () -> Unit,
    duration: Long,
    minAlpha: Float,
    onEnd: (() -> Unit)?

) {

    view.animate().cancel()

    fun fadeIn(millis: Long) {

        view.animate().alpha(1f).setDuration(millis).withEndAction { onEnd?.invoke() }.start()
    }

    if (fadeOutFirst) {

        view.animate().alpha(minAlpha).setDuration(duration / 2).withEndAction {

            change()
            fadeIn(duration / 2)

        }.start()

    } else {

        change()
        view.alpha = minAlpha
        fadeIn(duration)
    }
}
