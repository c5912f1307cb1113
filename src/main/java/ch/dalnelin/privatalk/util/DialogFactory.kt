/*
 * Builds the app's stock dialogs by handing each call to a method on the given BaseActivity,
 * always with the PrivaTalk alert dialog theme overlay, so every dialog from here shares one
 * style. Information dialogs have no builder of their own: both overloads forward to the matching
 * confirmation overload, so they behave as confirmations. Each method returns what the activity
 * method returns, which may be null.
 */
package ch.dalnelin.privatalk.util

import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import ch.dalnelin.privatalk.R
import com.dalrovia.commons.activity.BaseActivity

/**
 * Factory class for creating common dialogs styled with the app's alert dialog theme.
 * Provides convenience methods for creating alert, information, confirmation, and progress dialogs.
 */
object DialogFactory {

    /**
     * JvmStatic and JvmOverloads let Java callers call this as a static method and leave out
     * trailing callbacks, which then arrive as null.
     */
    @JvmStatic
    @JvmOverloads
    fun createConfirmationDialog(
        context: BaseActivity,
        titleResId: Int,
        messageResId: Int,
        onPositive: Runnable? = null,
        onNegative: Runnable? = null
    ): Dialog? {
        return context.showConfirmation(
            titleResId,
            messageResId,
            onPositive,
            onNegative,
            R.style.ThemeOverlay_PrivaTalk_AlertDialog
        )
    }

    /**
     * Differs from the overload above only in taking the message as a ready String, not a resource
     * id; the String comes before the title id.
     */
    @JvmStatic
    @JvmOverloads
    fun createConfirmationDialog(
        context: BaseActivity,
        message: String,
        titleResId: Int,
        onPositive: Runnable? = null,
        onNegative: Runnable? = null
    ): Dialog? {
        return context.showConfirmation(
            message,
            titleResId,
            onPositive,
            onNegative,
            R.style.ThemeOverlay_PrivaTalk_AlertDialog
        )
    }

    @JvmStatic
    @JvmOverloads
    fun createInformationDialog(
        context: BaseActivity,
        titleResId: Int,
        messageResId: Int,
        onPositive: Runnable? = null,
        onNegative: Runnable? = null
    ): Dialog? {
        return createConfirmationDialog(
            context = context,
            titleResId = titleResId,
            messageResId = messageResId,
            onPositive = onPositive,
            onNegative = onNegative
        )
    }

    /**
     * No negative callback is taken here, so the forwarded confirmation gets its default null for
     * onNegative.
     */
    @JvmStatic
    @JvmOverloads
    fun createInformationDialog(
        context: BaseActivity,
        message: String,
        titleResId: Int,
        onPositive: Runnable? = null
    ): Dialog? {
        return createConfirmationDialog(
            context = context,
            message = message,
            titleResId = titleResId,
            onPositive = onPositive
        )
    }

    @JvmStatic
    @JvmOverloads
    fun createAlertDialog(
        context: BaseActivity,
        titleResId: Int,
        messageResId: Int,
        onPositive: Runnable? = null,
        onNegative: Runnable? = null
    ): AlertDialog? {
        // The message id is passed ahead of the title id, the reverse of this method's own
        // parameter order.
        return context.showError(
            messageResId,
            titleResId,
            onPositive,
            onNegative,
            R.style.ThemeOverlay_PrivaTalk_AlertDialog
        )
    }

    /**
     * Creates a progress dialog for long-running operations.
     */
    @JvmStatic
    fun createProgressDialog(
        context: BaseActivity,
        titleResId: Int,
        messageResId: Int
    ): Dialog? {
        // Non-cancelable and deaf to outside touches, so the progress dialog stays open until code
        // closes it; its positive action calls dismissDialogs on the activity.
        return context.alert(
            titleResId = titleResId,
            messageResId = messageResId,
            onPositive = { context.dismissDialogs() },
            cancelable = false,
            dismissOutside = false,
            themeResId = R.style.ThemeOverlay_PrivaTalk_AlertDialog,
            progress = true
        )
    }
}
