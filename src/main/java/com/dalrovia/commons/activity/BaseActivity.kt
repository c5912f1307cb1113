/*
 * Abstract base for screens, extended through overridable hooks: onBack, checkAccess and
 * onAccessGranted, handleNetwork, the permission handlers and getTransmissionManager. onCreate
 * routes back presses to onBack, records whether a network is active and registers a
 * default-network callback. When the subclass supports it, onCreate also obtains a
 * TransmissionManagement asynchronously; that manager is told to send on connect and whenever the
 * device comes back online. Each resume may ask for the device credential, with a flag that spares
 * the resume right after a confirmation. Dialogs passed through present are tracked until
 * dismissed, so onDestroy can close them all.
 */
package com.dalrovia.commons.activity

import android.Manifest
import android.app.Dialog
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.dalrovia.commons.R
import com.dalrovia.commons.extensions.fitInsideSystemBoundaries
import com.dalrovia.commons.extensions.toast
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.transmission.TransmissionManagement

/**
 * Base screen: dialogs, back handling, permissions, access check, network changes and the
 * transmission of queued items.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * The dialog currently in front, if any.
     */
    var dialog: AlertDialog? = null

    /**
     * True from the end of onCreate until the start of onDestroy, and only this class sets it.
     */
    var isCreated = false
        private set

    /**
     * Volatile so isPaused reads from other threads see the latest value. It stays true until the
     * first onResume.
     */
    @Volatile
    private var paused = true

    // Every dialog shown through this class and not dismissed yet.
    private val shown = mutableSetOf<Dialog>()

    /**
     * Null until onCreate takes the first reading. Each later reading is compared with it, so
     * handleNetwork runs only on a real change.
     */
    private var online: Boolean? = null

    // Set when the credential was just confirmed, so the resume that follows skips the check.
    private var accessConfirmed = false

    /**
     * Stays null until getTransmissionManager reports success, and sending is skipped while it is
     * null.
     */
    private var transmissionManager: TransmissionManagement? = null

    protected open val fitInsideSystemBoundaries: Boolean = false

    protected open val canSendOnTransmissionServiceConnected: Boolean = false

    /**
     * Launchers are registered as field initializers because registration must happen before the
     * activity starts. The contract returns an empty map when the request is cancelled, and that
     * counts as denied.
     */
    private val storageRequest = registerForActivityResult(

        ActivityResultContracts.RequestMultiplePermissions()

    ) { handleStoragePermissionsResults(it.isNotEmpty() && it.values.all { granted -> granted }) }

    private val audioRequest = registerForActivityResult(

        ActivityResultContracts.RequestMultiplePermissions()

    ) { handleAudioRecordingPermissionsResults(it.isNotEmpty() && it.values.all { granted -> granted }) }

    private val accessRequest = registerForActivityResult(

        ActivityResultContracts.StartActivityForResult()

    ) {

        if (it.resultCode == RESULT_OK) {

            // Activity results arrive before the following onResume, so the flag is set first to
            // make that resume skip a second check.
            accessConfirmed = true

            onAccessGranted()

        } else {

            finish()
        }
    }

    /**
     * Default network callbacks run on a connectivity thread, not the main thread, and both events
     * just re-read the active network.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) = onNetworkChanged()

        override fun onLost(network: Network) = onNetworkChanged()
    }

    protected open fun mainView(): View? = findViewById<View>(android.R.id.content)

    protected open fun getToolbarId(): Int = View.NO_ID

    protected open fun canCheckAccess() = false

    protected open fun isTransmissionServiceSupported() = false

    /**
     * By default this fails at once, and onCreate only logs the failure.
     */
    protected open fun getTransmissionManager(callback: OnObtain<TransmissionManagement>) {

        callback.onFailure(UnsupportedOperationException("No transmission manager in ${javaClass.simpleName}"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Tied to this activity's lifecycle: the callback is active only while the activity is
        // started and is removed on destroy.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {

            override fun handleOnBackPressed() = onBack()
        })

        // Read before registering, so the immediate onAvailable for the current network compares
        // equal and does not trigger handleNetwork.
        online = isOnline()

        try {

            // A failure here, such as a missing network-state permission, is only logged, and
            // online then keeps its first reading.
            getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback)

        } catch (e: Exception) {

            Console.warning(e)
        }

        if (isTransmissionServiceSupported()) {

            // The result may arrive after onCreate has returned. Sending on connect happens only
            // when the subclass opts in.
            getTransmissionManager(object : OnObtain<TransmissionManagement> {

                override fun onCompleted(data: TransmissionManagement) {

                    transmissionManager = data

                    if (canSendOnTransmissionServiceConnected) {

                        data.send()
                    }
                }

                override fun onFailure(error: Throwable) = Console.error(error)
            })
        }

        isCreated = true
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {

        super.onPostCreate(savedInstanceState)

        if (fitInsideSystemBoundaries) {

            mainView()?.fitInsideSystemBoundaries()
        }
    }

    override fun onResume() {

        super.onResume()

        paused = false

        // accessConfirmed is cleared after every resume, so only the single resume right after a
        // confirmation skips the check.
        if (canCheckAccess() && !accessConfirmed) {

            checkAccess()
        }

        accessConfirmed = false
    }

    override fun onPause() {

        paused = true

        super.onPause()
    }

    override fun onDestroy() {

        isCreated = false

        // Dialogs are closed before super.onDestroy, while their windows are still attached to
        // this activity.
        dismissDialogs()

        try {

            // Unregistering a callback that never got registered throws IllegalArgumentException,
            // which is caught here.
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(networkCallback)

        } catch (e: Exception) {

            Console.warning(e)
        }

        super.onDestroy()
    }

    fun isPaused() = paused

    /**
     * Back press, toolbar up and dialogs' back all end here; by default the screen closes.
     */
    open fun onBack() {

        finish()
    }

    /**
     * Asks for the device credential; the screen closes when it is not given.
     */
    protected open fun checkAccess() {

        val keyguard = getSystemService(KeyguardManager::class.java)

        @Suppress("DEPRECATION")
        val intent = if (keyguard?.isDeviceSecure == true) {

            keyguard.createConfirmDeviceCredentialIntent(null, null)

        } else {

            null
        }

        // createConfirmDeviceCredentialIntent can itself return null, and that also grants access
        // at once.
        if (intent != null) accessRequest.launch(intent) else onAccessGranted()
    }

    protected open fun onAccessGranted() {

        Console.log("Access granted :: %s", javaClass.simpleName)
    }

    /**
     * Called on the main thread whenever the device goes on or off line.
     */
    protected open fun handleNetwork() {

        if (online == true) {

            transmissionManager?.send()
        }
    }

    /**
     * Online means some network is the active default; whether it reaches the internet is not
     * checked.
     */
    private fun isOnline() = getSystemService(ConnectivityManager::class.java)?.activeNetwork != null

    private fun onNetworkChanged() {

        val now = isOnline()

        // Example: losing the only network gives now false against online true, so handleNetwork
        // runs once. A second onLost finds both values false and is ignored.
        if (online != now) {

            online = now

            // The isFinishing test happens on the main thread, after the hop.
            runOnUiThread { if (!isFinishing) handleNetwork() }
        }
    }

    fun doRegisterReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    protected fun obtainActionBar(): ActionBar? {

        // With the default toolbar id View.NO_ID the lookup finds no view and null is returned.
        if (supportActionBar == null) {

            findViewById<Toolbar>(getToolbarId())?.let { setSupportActionBar(it) }
        }

        return supportActionBar
    }

    fun closeKeyboard() {

        // Falls back to the decor view's token when nothing has focus.
        val token = (currentFocus ?: window.decorView).windowToken

        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(token, 0)
    }

    fun toastOffline() = toast(R.string.no_internet_connection)

    // Dialogs

    /**
     * Null once the screen is finishing, when no dialog may be shown.
     */
    fun dialogBuilder(themeResId: Int = 0): AlertDialog.Builder? {

        // isDestroyed also covers the case after onDestroy where isFinishing is false, as on a
        // configuration change.
        if (isFinishing || isDestroyed) {

            return null
        }

        return AlertDialog.Builder(this, themeResId)
    }

    private fun <D : Dialog> present(created: D): D {

        shown.add(created)

        // Dialogs are added before show and removed on dismiss. This replaces any dismiss listener
        // the builder set on the dialog.
        created.setOnDismissListener { shown.remove(created) }

        created.show()

        return created
    }

    private fun confirmation(

        themeResId: Int,
        onPositive: Runnable?,
        onNegative: Runnable?,
        content: AlertDialog.Builder.() -> Unit

    ): Dialog? {

        val builder = dialogBuilder(themeResId) ?: return null

        // content runs first, so any positive button it sets is replaced by the OK button below.
        builder.content()

        builder.setPositiveButton(android.R.string.ok) { _, _ -> onPositive?.run() }

        // Without onNegative there is no Cancel button at all.
        onNegative?.let { action -> builder.setNegativeButton(android.R.string.cancel) { _, _ -> action.run() } }

        // Kept in dialog so dismissDialog targets it; alert below does not store its dialog there.
        return present(builder.create()).also { dialog = it }
    }

    fun showConfirmation(

        titleResId: Int,
        messageResId: Int,
        onPositive: Runnable?,
        onNegative: Runnable?,
        themeResId: Int

    ) = confirmation(themeResId, onPositive, onNegative) {

        setTitle(titleResId)
        setMessage(messageResId)
    }

    fun showConfirmation(

        message: String,
        titleResId: Int,
        onPositive: Runnable?,
        onNegative: Runnable?,
        themeResId: Int

    ) = confirmation(themeResId, onPositive, onNegative) {

        setTitle(titleResId)
        setMessage(message)
    }

    fun showError(message: String): AlertDialog? {

        val builder = dialogBuilder() ?: return null

        builder.setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.ok, null)

        return present(builder.create()).also { dialog = it }
    }

    @JvmOverloads
    open fun showError(

        messageId: Int,
        titleId: Int? = null,
        positiveAction: Runnable? = null,
        negativeAction: Runnable? = null,
        style: Int? = null

    ): AlertDialog? {

        // A null style becomes 0, the context's default dialog theme.
        val builder = dialogBuilder(style ?: 0) ?: return null

        builder.setMessage(messageId)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.ok) { _, _ -> positiveAction?.run() }

        titleId?.let { builder.setTitle(it) }

        negativeAction?.let { action -> builder.setNegativeButton(android.R.string.cancel) { _, _ -> action.run() } }

        return present(builder.create()).also { dialog = it }
    }

    /**
     * With progress, the dialog shows an indeterminate progress bar under its message.
     */
    fun alert(

        titleResId: Int,
        messageResId: Int,
        onPositive: () -> Unit,
        cancelable: Boolean,
        dismissOutside: Boolean,
        themeResId: Int,
        progress: Boolean

    ): Dialog? {

        val builder = dialogBuilder(themeResId) ?: return null

        builder.setTitle(titleResId)
            .setMessage(messageResId)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok) { _, _ -> onPositive() }

        if (progress) {

            builder.setView(ProgressBar(this).apply { isIndeterminate = true })
        }

        val created = builder.create()

        // Passing true also makes the dialog cancelable, even when cancelable was false.
        created.setCanceledOnTouchOutside(dismissOutside)

        return present(created)
    }

    open fun dismissDialog() {

        dialog?.dismiss()

        dialog = null
    }

    fun dismissDialogs() {

        dismissDialog()

        // Iterates a copy because dismiss listeners remove entries from shown; clear empties the
        // set at once instead of waiting for them.
        shown.toList().forEach { it.dismiss() }

        shown.clear()
    }

    // Permissions

    private fun permissions(audio: Boolean) = when {

        // Storage needs READ_MEDIA_IMAGES from API 33, read access alone from API 29, and read
        // plus write up to API 28.
        audio -> listOf(Manifest.permission.RECORD_AUDIO)

        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.READ_MEDIA_IMAGES)

        Build.VERSION.SDK_INT > Build.VERSION_CODES.P -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)

        else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Audio recording permissions when audio, storage permissions otherwise. The result arrives
     * at once when all are granted already.
     */
    fun checkAndRequestPermissions(audio: Boolean) {

        // Only permissions still missing are requested; already granted ones are left out of the
        // launch.
        val missing = permissions(audio).filter {

            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        when {

            missing.isEmpty() && audio -> handleAudioRecordingPermissionsResults(true)

            missing.isEmpty() -> handleStoragePermissionsResults(true)

            // The launcher reports back later through the handler set at registration.
            audio -> audioRequest.launch(missing.toTypedArray())

            else -> storageRequest.launch(missing.toTypedArray())
        }
    }

    /**
     * By default a denial shows an error dialog with only an OK button.
     */
    protected open fun handleStoragePermissionsResults(granted: Boolean) {

        if (!granted) {

            showStoragePermissionsErrorDialog()
        }
    }

    protected open fun handleAudioRecordingPermissionsResults(allGranted: Boolean) {

        if (!allGranted) {

            showAudioRecordingPermissionsErrorDialog()
        }
    }

    protected open fun showStoragePermissionsErrorDialog() {

        showError(R.string.storage_permissions_error, R.string.error)
    }

    protected open fun showAudioRecordingPermissionsErrorDialog() {

        showError(R.string.audio_recording_permissions_error, R.string.error)
    }
}
