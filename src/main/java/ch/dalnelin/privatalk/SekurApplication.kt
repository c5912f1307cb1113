/*
 * Sets up the process. onCreate initializes WorkManager with an error-only logging configuration,
 * turns debug flags on outside production, and registers the instance for process and activity
 * lifecycle events. doCreate, handed to Executor.MAIN by onDoCreate, registers the screen, logout
 * and REST response receivers, then starts the SIP core unless an x86 ABI is present. The
 * companion shares one SIPManager, and registration and presence actions are sent to it as Intent
 * payloads. Activity resume and pause callbacks keep a flag that tells whether notifications
 * should be shown.
 */
package ch.dalnelin.privatalk

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import androidx.work.WorkManager

import ch.dalnelin.privatalk.activity.ChatDetailsActivity
import ch.dalnelin.privatalk.activity.HomeActivity
import ch.dalnelin.privatalk.activity.message.MessageListActivity
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl
import ch.dalnelin.privatalk.commons.data.PRESENCE
import ch.dalnelin.privatalk.commons.data.manager.ContactsManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.data.manager.SekurMessagesManager
import ch.dalnelin.privatalk.commons.data.storage.data.DataCollection
import ch.dalnelin.privatalk.commons.data.storage.entities.Chats
import ch.dalnelin.privatalk.commons.data.storage.entities.Contacts
import ch.dalnelin.privatalk.commons.data.storage.entities.Messages
import ch.dalnelin.privatalk.commons.loading.DataLoadingManager
import ch.dalnelin.privatalk.commons.receivers.RestApiResponseCodeReceiver
import ch.dalnelin.privatalk.commons.rest.RestApi
import ch.dalnelin.privatalk.commons.sip.core.callback.CoreOperationCallback
import ch.dalnelin.privatalk.commons.sip.core.implementation.OnGlobalStateChangedListener
import ch.dalnelin.privatalk.commons.sip.core.implementation.SIPListenerImpl
import ch.dalnelin.privatalk.commons.sip.core.implementation.SIPManagerProvider
import ch.dalnelin.privatalk.commons.sip.core.sip.SIPListener
import ch.dalnelin.privatalk.commons.sip.core.sip.SIPManager
import ch.dalnelin.privatalk.commons.sip.core.sip.SIPManagerAction
import ch.dalnelin.privatalk.commons.sip.data.SIPCredentials
import ch.dalnelin.privatalk.commons.util.Const
import ch.dalnelin.privatalk.fcm.SekurFcmService
import ch.dalnelin.privatalk.sip.handler.MessageHandlerImpl
import ch.dalnelin.privatalk.sip.handler.RegistrationStateHandlerImpl

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.data.wrapper.list.ListWrapper
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.DEBUG_SYNC
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.isNotEmpty
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement

import java.util.Locale

import org.linphone.core.Core
import org.linphone.core.GlobalState
import org.parceler.Parcels

class SekurApplication: BaseApplication(), Configuration.Provider {

    private val screenReceiver: ScreenReceiver = ScreenReceiver()

    private val logoutReceiver: LogoutReceiver = LogoutReceiver()

    /**
     * Built on each read; onCreate passes it to WorkManager.initialize, so workers log only at
     * error level.
     */
    override val workManagerConfiguration: Configuration get() {

        return Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.ERROR)
            .build()
    }

    companion object {

        /**
         * Read from the force_spanish_lang resource in doCreate; it stays false until that runs.
         */
        @JvmField
        var FORCE_SPANISH: Boolean = false

        /**
         * Written by the activity pause and resume callbacks and read through
         * shouldShowNotification(); it starts true, so notifications show before any screen
         * resumes.
         */
        private var shouldShowNotification = true

        @JvmStatic
        fun shouldShowNotification(): Boolean {

            return shouldShowNotification
        }

        /**
         * Fetched once, when the companion is first used, and shared by the static actions,
         * doCreate and the global state listener.
         */
        private val sipManager: SIPManager = SIPManagerProvider.INSTANCE.getSIPManager()

        /**
         * Wraps the credentials with Parceler under the PAYLOAD extra and sends a REGISTER action;
         * the callback, which may be null, is passed through to the SIP manager.
         */
        @JvmStatic
        fun startRegisterAction(username: String?, password: String?, callback: CoreOperationCallback?) {

            Console.debug("Registration started")

            val credentials = SIPCredentials(username, password)
            val payload = Intent()
            payload.putExtra("PAYLOAD", Parcels.wrap(credentials))
            sipManager.executeAction(SIPManagerAction.REGISTER, payload, callback)
        }

        /**
         * Sends the presence as its toString text under the same PAYLOAD extra, with no callback.
         */
        @JvmStatic
        fun startPresenceChangeAction(presence: PRESENCE) {

            val payload = Intent()
            payload.putExtra("PAYLOAD", presence.toString())
            sipManager.executeAction(SIPManagerAction.CHANGE_PRESENCE, payload, null)
        }
    }

    /**
     * Set once in init and handed to initCore in doCreate, so it exists before doCreate can run.
     */
    private var listener: SIPListener? = null

    init {

        val messageHandler = MessageHandlerImpl()
        val registrationStateHandler = RegistrationStateHandlerImpl()
        // Only the On state triggers postInitCore; exceptions from it are logged and not rethrown.
        val globalStateListener: OnGlobalStateChangedListener = object: OnGlobalStateChangedListener {

            override fun onGlobalStateChanged(core: Core, gState: GlobalState, message: String) {

                Console.debug("SIPMSG :: New global state: %s", gState)

                if (gState == GlobalState.On) {

                    try {

                        Console.log("SIPMSG :: onGlobalStateChanged ON")

                        val context = ContextProviderImpl.INSTANCE.getContext()

                        sipManager.postInitCore(context)

                    } catch (error: Exception) {

                        Console.error(error)
                    }
                }
            }
        }

        this.listener = SIPListenerImpl(
            globalStateListener,
            registrationStateHandler,
            messageHandler
        )
    }   

    override val secretsKey: String = 1126322053.toString().trim()

    private var detectPhoneCallReceived: Boolean = false

    private fun doCreate() {

        FORCE_SPANISH = getApplicationContext().resources.getBoolean(R.bool.force_spanish_lang)

        // Screen on and off broadcasts reach only receivers registered at runtime, which is why
        // this registration is done in code.
        registerReceiver(screenReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        })

        // Not exported, so only broadcasts from inside the app can trigger LogoutReceiver and its
        // storage wipe.
        ContextCompat.registerReceiver(
            this,
            logoutReceiver,
            IntentFilter(Const.ACTION_LOGOUT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        RestApiResponseCodeReceiver.getInstance().register(getApplicationContext())

        Console.info("Sekur application created")

        // Set when any supported ABI contains x86 in lower case, which also matches x86_64; e.g.
        // the ABIs arm64-v8a and x86_64 give true.
        var x86 = false

        for (abi in Build.SUPPORTED_ABIS) {

            Console.log("ABI: %s", abi)

            if (abi != null && !TextUtils.isEmpty(abi)) {

                val lowerCase = abi.lowercase(Locale.getDefault())

                if (lowerCase.contains("x86")) {

                    x86 = true
                }
            }
        }

        // The SIP core is not set up on x86 devices
        if (x86) {

            // Returning here also skips the REST debug flag and the DataLoadingManager setup
            // below, not only the SIP core.
            Console.error("The x86 architecture detected")

            return
        }

        val context = ContextProviderImpl.INSTANCE.getContext()

        RestApi.COMPANION.setDEBUG(context.resources.getBoolean(R.bool.rest_api_debug_mode))

        // Data loading is initialized before initCore, and the global state listener calls
        // postInitCore later, once the core reports On.
        DataLoadingManager.initialize(context)
        sipManager.initCore(listener, context)
    }

    /**
     * Defers doCreate to Executor.MAIN rather than running it on the calling thread.
     */
    override fun onDoCreate() {

        Executor.MAIN.execute(Runnable { doCreate() })
    }

    override fun onCreate() {

        super.onCreate()

        try {

            // Manual initialization uses workManagerConfiguration; if WorkManager is already
            // initialized it throws, and the error is logged and recorded so that startup
            // continues.
            WorkManager.initialize(this, workManagerConfiguration)

            Console.log("SekurApplication :: WorkManager initialized successfully")

        } catch (e: Exception) {

            Console.error("SekurApplication :: Failed to initialize WorkManager: ${e.message}")

            recordException(e)
        }

        Console.info("Creating Sekur application")

        // Read once so every debug flag below gets the same value; e.g. is_production true turns
        // all seven flags off.
        val production = isProduction

        DataManagement.DEBUG.set(production.not())

        DEBUG_SYNC.set(production.not())

        ListWrapper.DEBUG.set(production.not())

        Chats.DEBUG.set(production.not())

        Messages.DEBUG.set(production.not())

        Contacts.DEBUG.set(production.not())

        DataCollection.DEBUG.set(production.not())

        Executor.MAIN.toggleThreadPooledExecution(true)

        // The instance itself serves as the process lifecycle observer and the activity lifecycle
        // callback; the resume and pause overrides below drive shouldShowNotification.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        registerActivityLifecycleCallbacks(this)
    }

    override val isProduction: Boolean
        get() = resources.getBoolean(R.bool.is_production)

    override val isStrictModeDisabled: Boolean
        get() = true

    override fun takeSalt(): String {

        return "skr"
    }

    override fun onFcmToken(token: String) {

        super.onFcmToken(token)

        Console.log("On FCM token :: START, token = ${token}")

        // An empty token is only logged; a non-empty one is passed to
        // SekurFcmService.registerToken inside exec.
        if (token.isNotEmpty()) {

            Console.log("On FCM token ::" + " Registering")

            exec {
                SekurFcmService.registerToken(token)
            }

        } else {

            Console.error("On FCM token ::" + " EMPTY")
        }
    }

    override fun getDetectPhoneCallReceived(): Boolean {

        return detectPhoneCallReceived
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

        Console.debug("Activity %s paused.", activity.javaClass.simpleName)

        // Pausing any screen allows notifications. The next resume sets the final value.
        shouldShowNotification = true
    }

    override fun onActivityResumed(activity: Activity) {

        Console.debug("Activity %s resumed.", activity.javaClass.simpleName)

        // E.g. resuming MessageListActivity sets false, which suppresses notifications until a
        // pause sets the flag back to true; resuming any other activity sets true.
        shouldShowNotification = !(activity is HomeActivity)
                && !(activity is MessageListActivity)
                && !(activity is ChatDetailsActivity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    /**
     * Returns one group holding the three managers; if any obtain() throws, the error is recorded
     * and the returned list is empty instead.
     */
    override fun populateManagers() = mutableListOf<List<DataManagement<*>>>().apply {

        try {

            add(
                listOf(

                    ContactsManager.obtain(),
                    SekurDataManager.obtain(),
                    SekurMessagesManager.obtain()
                )
            )

        } catch (tr: Throwable) {

            recordException(tr)
        }
    }
}
