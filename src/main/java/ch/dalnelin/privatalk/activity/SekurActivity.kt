/*
 * Shared base for the app's activities, built on BaseActivity. onCreate registers a receiver for
 * the quit broadcast that broadcastFinish sends, and onDestroy removes it, so one screen can close
 * the others while it stays open. The biometric check is skipped while the process-wide
 * LAST_BIOMETRY_ACCESS_TIME is within five minutes, and onAccessGranted renews that stamp. doLogin
 * reads the stored credentials and stops early when they are missing or the device is offline.
 * Otherwise it hands its callbacks to LoginAccess and starts SIP registration when the contacts
 * step succeeds with a user.
 */
package ch.dalnelin.privatalk.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.SekurApplication
import ch.dalnelin.privatalk.activity.login.LoginHelper
import ch.dalnelin.privatalk.commons.context.OnClearFromRecentService
import ch.dalnelin.privatalk.commons.util.Const
import ch.dalnelin.privatalk.commons.util.NetworkUtil
import ch.dalnelin.privatalk.feature.login.access.LoginAccess
import ch.dalnelin.privatalk.feature.login.access.LoginAccessContactsCallback
import ch.dalnelin.privatalk.feature.profile.BiometryPreferenceHelper

import com.dalrovia.commons.activity.BaseActivity
import com.dalrovia.commons.extensions.onUiThread
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.google.android.material.snackbar.Snackbar

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Base of the app's screens: biometry gated access, the stored credentials' login, a common finish
 * broadcast and the services every session needs.
 */
abstract class SekurActivity : BaseActivity() {

    companion object {

        // Access granted within this time is not asked for again.
        private const val ACCESS_VALIDITY_MILLIS = 5 * 60 * 1000L

        /**
         * Carries the sender's identity hash, so the activity that sent the quit broadcast can
         * ignore its own broadcast.
         */
        private const val EXTRA_SENDER = "sender"

        /**
         * When access was last granted; 0 asks again on the next check.
         */
        val LAST_BIOMETRY_ACCESS_TIME = AtomicLong()
    }

    /**
     * Lazy, so the helper is built from this activity only when it is first read, not during
     * construction.
     */
    protected val biometryHelper by lazy { BiometryPreferenceHelper(this) }

    /**
     * The request code of the last permission check, read back when its result arrives.
     */
    var forRequest = 0
        private set

    /**
     * Finishes this activity for any quit broadcast except its own. broadcastFinish puts
     * System.identityHashCode into EXTRA_SENDER, and an intent without the extra reads as 0.
     */
    private val finishReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            if (intent.getIntExtra(EXTRA_SENDER, 0) != System.identityHashCode(this@SekurActivity)) {

                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Paired with the unregister in onDestroy, so the receiver stays live for the whole life
        // of the activity.
        doRegisterReceiver(finishReceiver, IntentFilter(Const.BROADCAST_QUIT))
    }

    override fun onDestroy() {

        try {

            // Unregistering a receiver that is not registered throws IllegalArgumentException. It
            // is logged here, so super.onDestroy still runs.
            unregisterReceiver(finishReceiver)

        } catch (e: IllegalArgumentException) {

            Console.warning(e)
        }

        super.onDestroy()
    }

    override fun canCheckAccess() = biometryHelper.isBiometryAllowed()

    override fun checkAccess() {

        // Example: access granted at t and checked at t+4 min gives 240000, which is not above
        // 300000, so there is no prompt. At t+6 min the check runs. With the stamp at 0 the
        // difference is the whole current time, so the check runs.
        if (System.currentTimeMillis() - LAST_BIOMETRY_ACCESS_TIME.get() > ACCESS_VALIDITY_MILLIS) {

            super.checkAccess()
        }
    }

    override fun onAccessGranted() {

        super.onAccessGranted()

        // Stamped after super, so the window starts from the grant. The stamp lives in the
        // companion object, so other screens skip their check as well.
        LAST_BIOMETRY_ACCESS_TIME.set(System.currentTimeMillis())
    }

    /**
     * First landing after the install: offers biometry unless the user has decided already.
     */
    fun onAccessInstall() = onUiThread {

        // No dialog is opened on a closing screen, and none is opened once the user has answered
        // either way.
        if (!isFinishing && !biometryHelper.hasBiometryDecisionBeenMade()) {

            showConfirmation(
                R.string.pref_biometry,
                R.string.biometry_install_question,
                { biometryHelper.setBiometryAllowed(true) },
                { biometryHelper.setBiometryAllowed(false) },
                0
            )
        }
    }

    fun checkAndRequestPermissions(audio: Boolean, forRequest: Int) {

        // Stored before the check, so the permission result can be matched to the request that
        // started it.
        this.forRequest = forRequest

        checkAndRequestPermissions(audio)
    }

    open fun showSnackBarNotification(text: String) {

        // Without a main view the snackbar has no anchor, so the text is dropped.
        val view = mainView() ?: return

        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Tells every other open screen of the app to close.
     */
    fun broadcastFinish() {

        val intent = Intent(Const.BROADCAST_QUIT)

        // Limits delivery to receivers in this app's own package.
        intent.setPackage(packageName)
        intent.putExtra(EXTRA_SENDER, System.identityHashCode(this))

        sendBroadcast(intent)
    }

    fun startServices() {

        try {

            // A failure to start the service is recorded rather than thrown, so the caller carries
            // on.
            startService(Intent(applicationContext, OnClearFromRecentService::class.java))

        } catch (e: Exception) {

            recordException(e)
        }
    }

    /**
     * Logs in again with the stored credentials and registers with SIP. Offline, the cached user
     * is kept. Both outcomes run on the main thread.
     */
    fun doLogin(success: Runnable, failure: Runnable) {

        val (username, password) = LoginHelper().credentials()

        // An empty username or password means there is no usable login, so failure runs without
        // any network call.
        if (username.isEmpty() || password.isEmpty()) {

            Console.warning("Login :: No stored credentials")

            onUiThread { failure.run() }

            return
        }

        // While offline, success runs without contacting the server.
        if (NetworkUtil.isOffline()) {

            onUiThread { success.run() }

            return
        }

        // success goes to LoginAccess unchanged. Both failure paths log first and then post
        // failure to the main thread. Each attempt carries a fresh random UUID.
        LoginAccess().login(

            username,
            password,
            success,
            failure,
            object : LoginAccess.LoginFailureCallback {

                override fun run(error: Throwable?) {

                    Console.error("Login :: Failed :: %s", error?.message)

                    onUiThread { failure.run() }
                }
            },
            UUID.randomUUID(),
            object : LoginAccessContactsCallback() {

                override fun <RES> onSuccess(result: RES) {

                    // Registration starts only when the callback holds a user. Its outcome is only
                    // logged, so a failed SIP registration does not reach failure.
                    user?.let {

                        SekurApplication.startRegisterAction(it.sipUsername, it.sipPassword) { registered ->

                            Console.log("Login :: SIP registration :: Success = %s", registered)
                        }
                    }
                }

                override fun onFailure(t: Throwable) {

                    Console.error(t)

                    onUiThread { failure.run() }
                }
            }
        )
    }
}
