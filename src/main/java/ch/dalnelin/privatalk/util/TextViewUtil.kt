package ch.dalnelin.privatalk.util

import android.widget.TextView
import com.dalrovia.commons.extensions.setTextWithFadeEffect

/**
 * Utility wrapper for setting text on TextViews with optional fade animation.
 * Provides consistent text setting behavior throughout the app.
 *
 * @param fadeEnabled Whether to animate text changes with a fade effect (default: true)
 */
class TextViewUtil(private val fadeEnabled: Boolean = true) {

    fun setText(view: TextView, text: String?) {
        // Uses the fade setting given to the constructor.
        setText(view, text, fadeEnabled)
    }

    fun setText(view: TextView, text: String?, fadeEnabled: Boolean) {
        // A null text becomes an empty string, so the view is cleared rather than left showing its
        // old text.
        val finalText = text ?: ""
        view.setTextWithFadeEffect(fadeEnabled, finalText)
    }
}
