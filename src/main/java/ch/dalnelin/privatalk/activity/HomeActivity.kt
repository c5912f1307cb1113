/*
 * Hosts the signed-in main screen: a chat list and a contact list fragment, swapped in one
 * container by a bottom bar and a side drawer whose header shows the user's name, email, initials
 * or photo and presence. onCreate binds the views and sets up the fragments, then checks for a
 * stored user on Executor.MAIN and redirects to login when there is none. Otherwise it hands over
 * to doCreate on the UI thread, which registers the broadcast receivers, routes notification
 * extras, may start the data service and ends with doResume. Companion fields outlive recreation:
 * they keep the fragment instances, record whether services were started, and hold lastInitTime,
 * which onCreate, reload and doResume use to skip work done moments ago. Presence changes
 * requested here go through changePresenceTo, which handles offline choices locally and sends the
 * rest to UpdatePresenceUseCase; its success path, onPresenceChanged, stores the value in
 * MemoryStorage for setupPresenceTextView to restore.
 */
package ch.dalnelin.privatalk.activity

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import ch.dalnelin.privatalk.R
import ch.dalnelin.privatalk.SekurApplication
import ch.dalnelin.privatalk.activity.dialog.SignOutDialog
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl
import ch.dalnelin.privatalk.commons.data.PRESENCE
import ch.dalnelin.privatalk.commons.feature.home.impl.MessageLifetimeChangedBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.home.impl.ProfilePhotoChangedBroadcastReceiver
import ch.dalnelin.privatalk.commons.feature.login.UserRepository
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.feature.profile.impl.AccountsRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.feature.profile.impl.UpdatePresenceUseCase
import ch.dalnelin.privatalk.commons.interaction.JobExecutor
import ch.dalnelin.privatalk.commons.interaction.UIThread
import ch.dalnelin.privatalk.commons.loading.DataLoadingManager
import ch.dalnelin.privatalk.commons.receivers.RegistrationChangeBroadcastReceiver
import ch.dalnelin.privatalk.commons.session.UseSession
import ch.dalnelin.privatalk.commons.transmission.SekurTransmissionManager
import ch.dalnelin.privatalk.commons.util.Const
import ch.dalnelin.privatalk.commons.util.GlideUtil
import ch.dalnelin.privatalk.commons.util.NetworkUtil
import ch.dalnelin.privatalk.commons.util.SIPUtil
import ch.dalnelin.privatalk.fcm.SekurFcmServiceInbox
import ch.dalnelin.privatalk.feature.cache.MessageCachePreloader
import ch.dalnelin.privatalk.fragment.ChatListFragment
import ch.dalnelin.privatalk.fragment.ContactListFragment
import ch.dalnelin.privatalk.navigation.Navigator
import ch.dalnelin.privatalk.service.SekurDataService
import ch.dalnelin.privatalk.util.DialogFactory
import ch.dalnelin.privatalk.util.NotificationUtil

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.connectivity.indicator.AvailableServiceSet
import com.dalrovia.commons.connectivity.indicator.stateful.AvailableStatefulServicesBuilder
import com.dalrovia.commons.connectivity.indicator.view.ConnectivityIndicator
import com.dalrovia.commons.data.MemoryStorage
import com.dalrovia.commons.data.Storage
import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.isNotEmpty
import com.dalrovia.commons.extensions.onUI
import com.dalrovia.commons.extensions.randomInteger
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.extensions.shareLink
import com.dalrovia.commons.extensions.ui
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.transmission.TransmissionManagement
import com.dalrovia.widget.circleimageview.CircleImageView

import java.io.IOException
import java.util.Calendar
import java.util.Locale

import org.linphone.core.RegistrationState

class HomeActivity : SekurActivity(),
    UpdatePresenceUseCase.Callbacks,
    RegistrationChangeBroadcastReceiver.Callbacks,
    ProfilePhotoChangedBroadcastReceiver.Callbacks,
    NavigationView.OnNavigationItemSelectedListener,
    MessageLifetimeChangedBroadcastReceiver.Callbacks,
    BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Sends presence changes for changePresenceTo. Results come back through the Callbacks this
     * activity implements, onPresenceChanged on success and onPresenceChangeError on failure, via
     * the Observer that changePresenceTo builds around this activity.
     */
    private val updatePresenceUseCase = UpdatePresenceUseCase(JobExecutor(), UIThread.INSTANCE, AccountsRepositorySingletonImpl.INSTANCE)

    /**
     * Constructed with this activity as its callback target. It and the lifetime receiver below
     * are registered in doCreate and unregistered in onDestroy, so they only deliver between those
     * two points.
     */
    private val profilePhotoChangedBroadcastReceiver = ProfilePhotoChangedBroadcastReceiver(this)

    private val messageLifetimeChangedBroadcastReceiver = MessageLifetimeChangedBroadcastReceiver(this)

    /**
     * Reacts to an incoming contact request by moving the bottom bar to the contacts tab. Through
     * the listener set in setupBottomNavigationView, that also shows the contact list, which is
     * then reloaded.
     */
    private val contactRequestNotificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            bottomNavigationView?.selectedItemId = R.id.menu_navigation_item_contacts

            contactListFragment?.refresh()
        }
    }

    /**
     * A reply to a contact request only reloads the contact list and leaves the visible tab as it
     * is.
     */
    private val contactResponseNotificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            contactListFragment?.refresh()
        }
    }

    private val chatListErrorReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            // getIntent() here is the activity's, since BroadcastReceiver has no such method.
            // Dropping CHAT_ID after a chat list error stops later reads of the same intent from
            // trying to open that chat again.
            getIntent().removeExtra(Const.CHAT_ID)
        }
    }

    /**
     * A logout from elsewhere (the SIP notice, or an HTTP 403) returns to the login screen.
     */
    private val logoutReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            // close() returns at once if the activity is already finishing, so repeated logout
            // broadcasts start the login screen only once.
            close()
        }
    }

    private var presenceTextView: TextView? = null
    /**
     * Sign-out confirmation shown by logout(); dismissDialog() dismisses it and forgets it.
     */
    private var soDialog: SignOutDialog? = null
    private var presenceIndicator: CircleImageView? = null
    private var nameTextView: TextView? = null
    private var emailTextView: TextView? = null
    private var profileImage: CircleImageView? = null
    private var initials: TextView? = null
    private var bottomNavigationView: BottomNavigationView? = null
    /**
     * Looked up once in setupConnectivityIndicator and reused on later calls.
     */
    private var indicator: ConnectivityIndicator? = null
    private var sipRegistrationReceiver: RegistrationChangeBroadcastReceiver? = null
    /**
     * Only one progress dialog is tracked: showProgress replaces it, and hideProgress dismisses
     * and clears it.
     */
    private var progressDialog: Dialog? = null
    /**
     * The fragment currently shown in the container. switchToFragment hides it before showing the
     * next one, and uses it to skip a switch to the same fragment.
     */
    private var visibleFragment: Fragment? = null
    private var chatListFragment: ChatListFragment? = null
    private var contactListFragment: ContactListFragment? = null
    /**
     * True between onResume and onPause; showSnackBarNotification drops notices while it is false.
     */
    private var activityVisible = false
    private var appUpdateManager: AppUpdateManager? = null
    private var activityResultLauncher: ActivityResultLauncher<IntentSenderRequest>? = null
    /**
     * Together with lastBackPressTime, counts back presses that each follow the previous one
     * within 2 seconds; onBack acts only on the first press of such a run.
     */
    private var backPressCount = 0
    private var lastBackPressTime = 0L

    /**
     * Companion fields live for the whole process, so they carry state across activity
     * recreations. onDestroy resets isInitialized, the fragment cache and the created flag only
     * when the activity is finishing.
     */
    companion object {
        private var _isHomeActivityCreated = false
        private var isInitialized = false
        /**
         * Fragment instances kept across recreation. setupFragments reuses them when the fragment
         * manager holds none under the expected tags.
         */
        private var cachedChatListFragment: ChatListFragment? = null
        private var cachedContactListFragment: ContactListFragment? = null
        /**
         * Time of the latest onCreate in milliseconds. onCreate uses it to spot quick recreations,
         * and reload and doResume use it to skip work that was just done.
         */
        private var lastInitTime = 0L
        /**
         * Set once the battery dialog has been handled in this process, so a recreated activity
         * does not ask again.
         */
        private var batteryOptimizationRequested = false

        /**
         * Exposed as a static getter for Java callers, and only code in the same module can change
         * it. onCreate sets it first thing, and onDestroy clears it only on finishing.
         */
        var isHomeActivityCreated: Boolean
            @JvmStatic get() = _isHomeActivityCreated
            internal set(value) {
                _isHomeActivityCreated = value
            }
    }

    override val canSendOnTransmissionServiceConnected = true

    override fun onMessageLifetimeChanged(value: Int) {

        // Writes the new lifetime onto the user object returned by getUser(false), widening the
        // Int to Long. When no user is held, the broadcast is ignored; this method makes no save
        // call.
        getUserRepository().getUser(false)?.let { user ->

            user.messageLifeTime = value.toLong()
        }
    }

    private fun handleAutoStartIntent() {
        // Reads the extras placed by the auto-start path; without auto_started set to true,
        // nothing happens.
        intent?.let { intent ->
            val autoStarted = intent.getBooleanExtra("auto_started", false)
            val wakeupReason = intent.getStringExtra("wakeup_reason")

            if (autoStarted) {
                Console.log("HomeActivity :: Auto-started by ScreenWakeUpReceiver, reason: $wakeupReason")

                try {
                    // The loading tag is built from the reason: wakeup_reason "screen_on" gives
                    // "autoStart_screen_on". A missing reason gives "autoStart_null", because a
                    // null in a Kotlin string template prints as null. Failures are recorded and
                    // do not stop onCreate.
                    DataLoadingManager.startDataLoading("autoStart_$wakeupReason", true)
                    Console.log("HomeActivity :: Data loading triggered for auto-start")
                } catch (e: Exception) {
                    Console.log("HomeActivity :: Error triggering data loading for auto-start: ${e.message}")
                    recordException(e)
                }
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike goToChatList, which posts through onUI. The contact
     * list's messaging callback is registered only while that list is shown, and goToChatList
     * unregisters it again.
     */
    private fun goToContacts() {
        
        Console.debug("Switching to contact list fragment.")

        setTitle(R.string.activity_home_title_contacts)

        switchToFragment(contactListFragment)

        contactListFragment?.registerMessagingCallback()
    }

    /**
     * Access checks are only offered when the biometry helper reports biometry as allowed.
     */
    override fun canCheckAccess(): Boolean {

        return biometryHelper.isBiometryAllowed()
    }

    /**
     * Asks for the device credential as the other screens do, unless it was given a short while ago.
     */
    override fun checkAccess() {

        Console.log("Home activity :: checkAccess called")

        super.checkAccess()
    }

    fun close() {

        // Once finishing, the login screen has already been started or is being started, so a
        // second close does nothing.
        if (isFinishing) {

            return
        }

        onUI {

            // The login screen is started from the context held by ContextProviderImpl rather than
            // from this activity. After that, the progress dialog is hidden and this activity is
            // finished.
            Navigator.startLoginActivity(ContextProviderImpl.INSTANCE.getContext())

            hideProgress()

            closeView()
        }
    }

    fun closeView() {

        // finish() is skipped when already finishing, so a second call from close() or elsewhere
        // does nothing.
        if (!isFinishing) {

            finish()
        }
    }

    override fun finish() {

        Console.log("finish()")

        super.finish()
    }

    override fun mainView(): View {

        // The same container that hosts the chat and contact fragments added in setupFragments.
        return findViewById(R.id.container)
    }

    override fun getToolbarId(): Int {

        return R.id.toolbar
    }

    override fun isTransmissionServiceSupported(): Boolean {

        return true
    }

    override fun getTransmissionManager(callback: OnObtain<TransmissionManagement>) {

        // Completes synchronously with the SekurTransmissionManager object, so the callback runs
        // before this method returns.
        callback.onCompleted(SekurTransmissionManager)
    }

    /**
     * Second half of creation, reached from onCreate only after a stored user was found. It runs
     * the receiver registrations, notification routing and data service start on the UI thread,
     * then ends with doResume.
     */
    private fun doCreate() {

        onUI {

            // Created here rather than with the other receivers, so it stays null if doCreate
            // never runs. In that case the matching unregisterReceiver in onDestroy fails inside
            // its catch block and is only logged.
            sipRegistrationReceiver = RegistrationChangeBroadcastReceiver(this)

            var intentFilter = IntentFilter(Const.BROADCAST_CONTACT_REQUEST)

            try {

                // Each receiver is registered in its own try block, so one failing registration
                // does not prevent the rest. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
                // sent from within this app.
                ContextCompat.registerReceiver(
                    this, contactRequestNotificationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED
                )

            } catch (e: Exception) {

                Console.error(e)
            }

            intentFilter = IntentFilter(Const.BROADCAST_CONTACT_RESPONSE)

            try {

                ContextCompat.registerReceiver(
                    this, contactResponseNotificationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED
                )

            } catch (e: Exception) {

                Console.error(e)
            }

            intentFilter = IntentFilter(Const.BROADCAST_REGISTRATION)

            try {

                ContextCompat.registerReceiver(
                    this, sipRegistrationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED
                )

            } catch (e: Exception) {

                Console.error(e)
            }

            intentFilter = IntentFilter(Const.BROADCAST_CHAT_LIST_ERROR)

            try {

                ContextCompat.registerReceiver(
                    this, chatListErrorReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED
                )

            } catch (e: Exception) {

                Console.error(e)

            }

            // The logout receiver goes through the base class helper doRegisterReceiver instead of
            // ContextCompat. onDestroy still removes it with a plain unregisterReceiver.
            doRegisterReceiver(logoutReceiver, IntentFilter(Const.ACTION_LOGOUT))

            intentFilter = IntentFilter(Const.BROADCAST_PROFILE_PHOTO)

            try {

                ContextCompat.registerReceiver(
                    this, profilePhotoChangedBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED
                )

            } catch (e: Exception) {

                Console.error(e)
            }

            intentFilter = IntentFilter(Const.BROADCAST_MSG_LIFETIME)

            try {

                ContextCompat.registerReceiver(
                    this, messageLifetimeChangedBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED
                )

            } catch (e: Exception) {

                Console.error(e)
            }

            // First push registration for this activity; reload repeats it once more than 1 second
            // has passed since the last onCreate.
            registerForPushNotifications()

            val bundle = intent.extras

            // Extras come from a launching notification. A zero or absent id means the
            // notification named no contact or chat.
            if (bundle != null) {

                if (bundle.getLong(Const.CONTACT_ID, 0) != 0L) {

                    // Setting the selected item already calls onNavigationItemSelected, which runs
                    // goToContacts. In the direct call that follows, switchToFragment returns
                    // early because the contact list is already the visible fragment.
                    bottomNavigationView?.selectedItemId = R.id.menu_navigation_item_contacts

                    goToContacts()
                }

                // Removing CHAT_ID once it is handled keeps a later read of this intent from
                // reopening the same chat. The delayed task below already holds chatId as a
                // captured value, so the removal does not affect it.
                val chatId = bundle.getLong(Const.CHAT_ID, 0)

                if (chatId != 0L) {

                    Console.log("HomeActivity :: Handling notification CHAT_ID=$chatId - Applying sort by activity to ChatListFragment")

                    // Switch to chat list tab and apply sort by activity logic
                    bottomNavigationView?.selectedItemId = R.id.menu_navigation_item_chats
                    goToChatList()

                    // Apply sort by activity and automatically open MessageListActivity for the specified chat
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Runs 300 ms later, so that the switch posted by goToChatList and its
                        // fragment transaction come first. applySortByActivity receives the chat
                        // id, and any error there is recorded instead of breaking creation.
                        chatListFragment?.let { fragment ->
                            Console.log("HomeActivity :: Applying sort by activity and opening MessageListActivity for notification chat $chatId")
                            try {
                                fragment.applySortByActivity(chatId)
                            } catch (e: Exception) {
                                Console.log("HomeActivity :: Error applying sort by activity: ${e.message}")
                                recordException(e)
                            }
                        } ?: run {
                            Console.log("HomeActivity :: ChatListFragment not available for sorting")
                        }
                    }, 300)

                    // Remove the handled extra
                    intent.removeExtra(Const.CHAT_ID)
                }
            }

            // The data service is started only when it is not already running, except that on
            // Android 15 and later either stored flag forces a start. Only one flag is cleared per
            // call: with both true, start_on_foreground is consumed now and restart_after_timeout
            // stays set for the next doCreate.
            var canStart = !SekurDataService.isServiceRunning()

            // Check for restart scenarios (only on Android 15+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                val prefs = getSharedPreferences("SekurDataService", Context.MODE_PRIVATE)
                val shouldStartOnForeground = prefs.getBoolean("start_on_foreground", false)
                val shouldRestartAfterTimeout = prefs.getBoolean("restart_after_timeout", false)

                if (shouldStartOnForeground) {
                    Console.log("PrivaTalk data service :: To start :: Android 15+ boot deferred service start triggered")
                    prefs.edit().putBoolean("start_on_foreground", false).apply()
                    canStart = true
                } else if (shouldRestartAfterTimeout) {
                    Console.log("PrivaTalk data service :: To start :: Android 15+ timeout restart triggered")
                    prefs.edit().putBoolean("restart_after_timeout", false).apply()
                    canStart = true
                }
            }

            Console.log("PrivaTalk data service :: To start :: START :: Can start = $canStart")

            // startForegroundService can be refused. A SecurityException is only logged, while an
            // IllegalStateException, which Android raises when such a start is not allowed from
            // the background, falls back to a plain startService. Any other throwable is reported
            // through recordException.
            if (canStart) {
                try {
                    val intent = Intent(this, SekurDataService::class.java)

                    Console.log("PrivaTalk data service :: To start :: Start foreground")

                    try {
                        startForegroundService(intent)
                    } catch (e: SecurityException) {
                        Console.log("PrivaTalk data service :: To start :: Cannot start foreground service due to restrictions: ${e.message}")
                    } catch (e: IllegalStateException) {
                        Console.log("PrivaTalk data service :: To start :: App is in background, cannot start foreground service: ${e.message}")

                        // Fallback: start regular service instead
                        try {
                            startService(intent)
                        } catch (regularServiceException: Exception) {
                            Console.log("PrivaTalk data service :: To start :: Failed to start regular service: ${regularServiceException.message}")
                        }
                    }

                } catch (e: Throwable) {

                    val m = "PrivaTalk data service :: To start :: Error='${e.message}'"

                    Console.error(m)

                    recordException(e)
                }
            }

            // doResume also runs from onResume. Its time checks against lastInitTime skip the
            // reload and the update check when they come too soon after onCreate.
            doResume()
        }
    }

    /**
     * Refreshes state after a resume or a network return, and does nothing without a chat list
     * fragment. The contact refresh and push re-registration wait until more than 1 second has
     * passed since the last onCreate. For example, 800 ms after creation only the presence view is
     * set up, while at 1,200 ms all three steps run; the contact refresh is still skipped if a
     * load is in progress.
     */
    private fun reload(from: String) {

        Console.log("Reload :: From='${from}'")

        if (chatListFragment == null) {

            Console.error("chatListFragment :: null")

            return

        }

        Console.log("chatListFragment :: ok")

        val timeSinceInit = System.currentTimeMillis() - lastInitTime
        val shouldRefresh = timeSinceInit > 1000L
        if (shouldRefresh) {
            val contactFragment = contactListFragment
            val isRefreshInProgress = contactFragment?.isLoadingInProgress() == true
            if (!isRefreshInProgress) {
                contactListFragment?.refresh()
            }
        }

        setupPresenceTextView()

        if (shouldRefresh) {

            registerForPushNotifications()

        }
    }

    /**
     * With onCreate at time T, a call at T+300 ms only updates the header, and a call at T+2,000
     * ms also reloads. After T+5,000 ms it also asks for app updates. updateView runs on every
     * call.
     */
    private fun doResume() {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastInitTime > 500L) {
            reload("doResume")
        }
        updateView()

        val timeSinceLastInit = currentTime - lastInitTime
        if (timeSinceLastInit > 5000L) {
            checkForUpdates()
        }
    }

    /**
     * Reads the user on Executor.MAIN, first in the mode matching the network state and, when that
     * gives nothing, again with true. It then fills the drawer header on the UI thread unless the
     * activity is finishing.
     */
    private fun updateView() {

        val activity = this

        Executor.MAIN.execute {

            val offline = NetworkUtil.isOffline()

            val repository = getUserRepository()

            var user = repository.getUser(offline)

            if (user == null) {

                user = repository.getUser(true)

            }

            if (!activity.isFinishing) {
                onUI {
                    // Missing names become empty strings and the result is trimmed, so a user with
                    // only the last name "Berg" shows "Berg" without a leading space.
                    val name = "${user?.firstName ?: ""} ${user?.lastName ?: ""}"

                    activity.setName(name.trim())

                    activity.setEmail(user?.email)

                    // Presence and photo are applied only when present, so empty values leave the
                    // header as it was.
                    if (isNotEmpty(user?.presence)) {

                        activity.setPresence(SIPUtil.presenceActivityTypeFromString(user?.presence))

                    }

                    if (isNotEmpty(user?.img512)) {

                        activity.setProfileImageUrl(user?.img512)
                    }
                }
            }
        }
    }

    fun setEmail(email: String?) {

        emailTextView?.text = email
    }

    /**
     * profileImage must already have been bound in onCreate, or the !! below fails.
     */
    fun setProfileImageUrl(url: String?) {

        if (isFinishing) {

            return

        }

        // Glide uses the same placeholder while loading and on failure, so an empty or bad URL
        // leaves the placeholder in place.
        Glide.with(this)
            .load(GlideUtil.getUrl(url)).centerCrop()
            .placeholder((R.drawable.profile_image_placeholder))
            .error(R.drawable.profile_image_placeholder)
            .into(profileImage!!)

        val activity = this

        Executor.MAIN.execute {

            val offline = NetworkUtil.isOffline()

            val user = activity.getUserRepository().getUser(offline)

            // Initials are made only when there is no photo URL, from the first letter of each
            // name upper-cased in the default locale; "anna" and "berg" give "AB". With a URL or
            // no user, they stay empty and setInitials hides the view.
            var initials = ""

            if (user != null && TextUtils.isEmpty(url)) {

                if (!TextUtils.isEmpty(user.firstName)) {

                    initials += user.firstName
                        ?.substring(0, 1)?.uppercase(Locale.getDefault())
                }

                if (!TextUtils.isEmpty(user.lastName)) {

                    initials += user.lastName
                        ?.substring(0, 1)?.uppercase(Locale.getDefault())
                }
            }

            setInitials(initials)
        }
    }

    private fun setInitials(initials: String?) {

        // Nothing happens until onCreate has bound the initials view. The update is posted to the
        // UI thread because the caller runs it on Executor.MAIN.
        if (this.initials != null) {

            onUI {

                if (TextUtils.isEmpty(initials)) {

                    // INVISIBLE hides the text but keeps its space in the header layout.
                    this@HomeActivity.initials?.visibility = View.INVISIBLE

                } else {

                    this@HomeActivity.initials?.text = initials

                    this@HomeActivity.initials?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Every user lookup in this activity goes through this singleton.
     */
    private fun getUserRepository(): UserRepository {

        return UserRepositorySingletonImpl.INSTANCE
    }

    fun setName(name: String?) {

        nameTextView?.text = name
    }

    fun setPresence(presence: PRESENCE?) {

        if (isFinishing) {

            finish()
        }

        val resId: Int

        val imageResId: Int

        // Any value not listed here, including Offline and a null presence, shows the offline text
        // and color. The indicator is given a color resource as its image.
        when (presence) {

            PRESENCE.Online -> {

                resId = R.string.presence_online

                imageResId = R.color.presence_online

            }

            PRESENCE.Away -> {

                resId = R.string.presence_away

                imageResId = R.color.presence_away

            }

            PRESENCE.Busy -> {

                resId = R.string.presence_busy

                imageResId = R.color.presence_busy

            }

            else -> {

                resId = R.string.presence_offline

                imageResId = R.color.presence_offline

            }
        }

        presenceTextView?.setText(resId)

        presenceIndicator?.setImageResource(imageResId)
    }

    private fun presenceTextViewClicked() {

        // The popup uses AppTheme through a ContextThemeWrapper and is anchored to the presence
        // label. Each item forwards to changePresenceTo, and the listener returns true to mark the
        // click as handled.
        val wrapper = ContextThemeWrapper(this@HomeActivity, R.style.AppTheme)

        val popup = PopupMenu(wrapper, presenceTextView)

        popup.inflate(R.menu.presence)

        val activity = this

        popup.setOnMenuItemClickListener {

            when (it.itemId) {

                R.id.menu_presence_away -> {

                    activity.changePresenceTo(PRESENCE.Away)

                }

                R.id.menu_presence_offline -> {

                    activity.changePresenceTo(PRESENCE.Offline)

                }

                R.id.menu_presence_busy -> {

                    activity.changePresenceTo(PRESENCE.Busy)

                }

                R.id.menu_presence_online -> {

                    activity.changePresenceTo(PRESENCE.Online)
                }
            }

            true
        }

        // Network state is checked on Executor.MAIN and the result is shown on the UI thread. When
        // offline, a toast appears instead of the menu, so no presence can be picked without a
        // connection.
        Executor.MAIN.execute {

            val offline = NetworkUtil.isOffline()

            onUI {

                if (offline) {

                    Toast
                        .makeText(
                            activity,
                            R.string.presence_offline,
                            Toast.LENGTH_SHORT
                        )
                        .show()
                } else {

                    popup.show()
                }
            }
        }
    }

    /**
     * Restores the presence kept in MemoryStorage by onPresenceChanged, sends it again through
     * changePresenceTo, then wires the label click. With nothing stored, the default is Online. A
     * stored Offline is raised to Online when the network is up, while Away or Busy are kept; for
     * example, a stored Offline with a connection sends Online.
     */
    private fun setupPresenceTextView() {

        val activity = this

        exec {

            val offline = NetworkUtil.isOffline()

            var presence = PRESENCE.Online

            // The stored value is the enum's presence code, as written by onPresenceChanged;
            // PRESENCE.get turns it back into the enum.
            var p = MemoryStorage.get("PRESENCE") as Int?

            if (p != null) {

                if (!offline && p == PRESENCE.Offline.presence) {

                    p = PRESENCE.Online.presence
                }

                presence = PRESENCE.get(p)
            }

            onUI {

                activity.changePresenceTo(presence)

                activity.presenceTextView?.setOnClickListener {

                    activity.presenceTextViewClicked()
                }
            }
        }
    }

    /**
     * While offline, choosing Offline is applied locally through onPresenceChanged with no server
     * call, and any other choice only shows a toast. While online, the change goes to the use
     * case, which answers through the activity's callbacks.
     */
    private fun changePresenceTo(presence: PRESENCE) {

        val activity = this

        Executor.MAIN.execute {

            if (NetworkUtil.isOffline()) {

                Console.warning("No connection available to update presence state")

                if (presence == PRESENCE.Offline) {

                    activity.onPresenceChanged(presence)

                } else {

                    onUI {

                        Toast.makeText(
                            activity,
                            R.string.presence_offline,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }

            } else {

                activity.updatePresenceUseCase.execute(
                    UpdatePresenceUseCase.Observer(activity), presence
                )
            }
        }
    }

    /**
     * Fragments the fragment manager already holds under their tags are reused first, then the
     * static cache, then new instances. The cache is updated so that later recreations find the
     * same instances.
     */
    private fun setupFragments() {

        val fragmentManager = supportFragmentManager

        chatListFragment = fragmentManager.findFragmentByTag(Const.TAG_CHATS) as? ChatListFragment

        contactListFragment = fragmentManager.findFragmentByTag(Const.TAG_CONTACTS) as? ContactListFragment

        // Use cached fragments if available
        if (chatListFragment == null) {
            chatListFragment = cachedChatListFragment ?: ChatListFragment()
            cachedChatListFragment = chatListFragment
        }

        if (contactListFragment == null) {
            contactListFragment = cachedContactListFragment ?: ContactListFragment()
            cachedContactListFragment = contactListFragment
        }

        // Only add fragments if they're not already added
        if (fragmentManager.findFragmentByTag(Const.TAG_CHATS) == null) {
            // Both fragments are added in one transaction, checked by the chat tag alone, and both
            // start hidden; switchToFragment shows one of them afterwards.
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.container, chatListFragment!!, Const.TAG_CHATS)
            fragmentTransaction.add(R.id.container, contactListFragment!!, Const.TAG_CONTACTS)

            // Hide both fragments initially
            fragmentTransaction.hide(contactListFragment!!)
            fragmentTransaction.hide(chatListFragment!!)

            fragmentTransaction.commit()
        }
    }

    private fun goToChatList() {
        
        val activity = this

        // Posted through onUI, so it may be called from any thread. It unregisters the contact
        // list's messaging callback that goToContacts registered.
        onUI {

            Console.debug("Switching to chat list fragment")

            activity.setTitle(R.string.activity_home_title_chat)

            activity.switchToFragment(chatListFragment)

            activity.contactListFragment?.unregisterMessagingCallback()
        }
    }

    /**
     * Does not sign out by itself. When a connection is available, it closes any other dialog and
     * shows SignOutDialog for the user to confirm.
     */
    private fun logout() {

        val activity = this

        Executor.MAIN.execute {

            if (NetworkUtil.isOffline()) {

                onUI {

                    Toast.makeText(
                        activity,
                        R.string.presence_offline,
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {

                onUI {

                    dismissDialog()

                    soDialog = SignOutDialog(activity)

                    // Kept in soDialog so that dismissDialog can close it later.
                    soDialog?.isCancelable = true

                    soDialog?.show(supportFragmentManager, "Add Invitee Fragment")
                }
            }
        }
    }

    /**
     * Called by the use case on success, and by changePresenceTo for an Offline choice made while
     * offline. The presence is handed to the application, shown in the header, and stored in
     * MemoryStorage off the UI thread so that setupPresenceTextView can restore it.
     */
    override fun onPresenceChanged(newPresence: PRESENCE) {

        val activity = this

        onUI {

            SekurApplication.startPresenceChangeAction(newPresence)

            activity.setPresence(newPresence)

            exec {

                MemoryStorage.put("PRESENCE", newPresence.presence)
            }
        }
    }

    override fun onPresenceChangeError(e: Throwable) {

        FirebaseCrashlytics.getInstance().recordException(e)

        Console.error(e)

        // The error is recorded even while finishing; only the dialog is skipped then.
        if (isFinishing) return

        showError(R.string.activity_home_message_presence_change_error)
    }

    override fun onProfilePhotoChanged() {

        // Only logged here; no view is changed by this callback.
        Console.log("Profile photo changed")
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // The flag is raised before any other step, and onDestroy lowers it only when the activity
        // is finishing.
        isHomeActivityCreated = true

        Console.log("Home activity :: STEP :: onCreate :: ${this.hashCode()}")

        // Handle auto-start intent from ScreenWakeUpReceiver
        handleAutoStartIntent()

        // Request battery optimization exemption
        requestBatteryOptimizationExemption()

        // A recreation is an onCreate that comes within 2 seconds of the previous one, after
        // services were started in this process. For example, a previous onCreate at 100,000 ms
        // and this one at 101,500 ms counts as a recreation. Recreation only skips the update
        // check below.
        val currentTime = System.currentTimeMillis()

        val isRecreation = isInitialized && (currentTime - lastInitTime < 2000) // Within 2 seconds

        // Updated before any step that compares against it, so the doResume run from doCreate
        // measures from this onCreate.
        lastInitTime = currentTime

        // A random session number is set only when the current one is zero or negative, so a
        // recreated activity keeps the existing one.
        if (UseSession.INSTANCE.getCURRENT().get() <= 0) {

            UseSession.INSTANCE.getCURRENT().set(randomInteger())
        }

        setContentView(R.layout.activity_home)

        // Initialize in-app updates
        appUpdateManager = AppUpdateManagerFactory.create(this)

        // Registered here because AndroidX requires result launchers to be registered before the
        // activity is started. A result other than RESULT_OK is only logged.
        activityResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result -> 
            if (result.resultCode != RESULT_OK) {
                Console.info("Update flow failed! Result code: ${result.resultCode}")
            }
        }

        // Check for updates only if not recreating
        if (!isRecreation) {
            checkForUpdates()
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        obtainActionBar()

        val navigationView = setupNavigationDrawer(toolbar)

        val headerView = navigationView.getHeaderView(0)

        // Header views must be bound before setupPresenceTextView and the later updateView write
        // into them.
        initials = headerView.findViewById(R.id.activity_home_initials)
        nameTextView = headerView.findViewById(R.id.activity_home_name)
        emailTextView = headerView.findViewById(R.id.activity_home_email)
        presenceTextView = headerView.findViewById(R.id.activity_home_presence)
        profileImage = headerView.findViewById(R.id.activity_home_profile_image)
        presenceIndicator = headerView.findViewById(R.id.activity_home_presence_image)

        setupPresenceTextView()

        // Also creates and adds the fragments and selects the chat tab.
        setupBottomNavigationView()

        Console.log("Home activity :: Before user check")

        val activity = this

        // The user check runs on Executor.MAIN. With no stored user, the login screen is started
        // and this activity is finished, and doCreate never runs, so no receivers are registered
        // and the data service is not started from here.
        Executor.MAIN.execute {

            val offline = NetworkUtil.isOffline()

            var user = getUserRepository().getUser(offline)

            Console.log("Home activity :: User check complete, user=${if (user != null) "EXISTS" else "NULL"}")

            if (user == null) {

                Console.log("Home activity :: No user, redirecting to login")

                Navigator.startLoginActivity(activity)

                activity.finish()

                return@execute

            } else {

                Console.log("Home activity :: User exists, proceeding")

            }

            // isInitialized is per process: services start once and preloading begins. Later
            // creations only restart preloading, which onDestroy stops on every destroy.
            if (!isInitialized) {
                Console.log("Home activity :: Starting services")
                activity.startServices()
                isInitialized = true

                // Start smart preloading in background
                Console.log("Home activity :: Starting smart cache preloading")
                MessageCachePreloader.startSmartPreloading()
            } else {
                Console.log("Home activity :: Services already initialized")
                // On recreation, restart preloading if it was stopped
                if (!MessageCachePreloader.isCurrentlyPreloading()) {
                    Console.log("Home activity :: Restarting cache preloading after recreation")
                    MessageCachePreloader.startSmartPreloading()
                }
            }

            onUI {
                Console.log("Home activity :: Calling doCreate")
                activity.doCreate()
            }
        }
    }

    override fun onBack() {

        Console.log("Home activity :: onBack called")

        // An open drawer is closed first, and the press ends there.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)

        if (drawer.isDrawerOpen(GravityCompat.START)) {

            Console.log("Home activity :: Closing drawer")

            drawer.closeDrawer(GravityCompat.START)

            return
        }

        // A press is counted when it comes within 2 seconds of the previous one, and only the
        // first press of such a run moves the task back. For example, presses at 0, 1,500 and
        // 3,000 ms give counts 1, 2 and 3, so only the first acts; a press at 6,000 ms resets the
        // count to 1 and acts again.
        val currentTime = System.currentTimeMillis()

        // Count presses that follow each other within 2 seconds
        if (currentTime - lastBackPressTime < 2000L) {

            backPressCount++

        } else {

            backPressCount = 1
        }

        lastBackPressTime = currentTime

        if (backPressCount >= 2) {

            Console.log("Home activity :: Multiple rapid back presses detected - ignoring (automatic)")

            return
        }

        Console.log("Home activity :: Genuine back press - moving to background")

        // moveTaskToBack keeps this activity alive in the background instead of finishing it.
        moveTaskToBack(true)
    }

    override fun onPause() {
        Console.log("Home activity :: STEP :: onPause :: ${this.hashCode()}")

        // Closes both the base dialog and the sign-out dialog on every pause.
        dismissDialog()

        super.onPause()

        activityVisible = false
    }

    /**
     * Launches an immediate update flow when Play reports an update available, or a
     * developer-triggered update already in progress, and the immediate type is allowed. A failed
     * info query is only logged.
     */
    private fun checkForUpdates() {
        // Only check for updates if enabled in resources
        if (resources.getBoolean(R.bool.checkUpdates)) {
            try {
                appUpdateManager?.appUpdateInfo?.addOnSuccessListener { info ->
                    if (info?.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE || 
                        info?.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                        // Nothing is launched if the launcher from onCreate is missing or the
                        // immediate type is not allowed.
                        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                            activityResultLauncher?.let { launcher ->
                                appUpdateManager?.startUpdateFlowForResult(
                                    info, launcher,
                                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                                )
                            }
                        }
                    }
                }?.addOnFailureListener { exception ->

                    Console.error("Failed to get update info: ${exception.message}")

                    Console.error(exception)

                }
            } catch (e: IllegalStateException) {
                // Only an IllegalStateException raised while setting up the query is caught here.
                recordException(e)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        Console.log("Home activity :: STEP :: onResume :: ${this.hashCode()}")

        // Marked visible before doResume, so notices sent during it are shown.
        activityVisible = true

        doResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The bundle is emptied after the superclass fills it, so a recreated activity gets no
        // saved view or fragment state back. setupFragments then uses its static cache or new
        // instances.
        super.onSaveInstanceState(outState)

        // Clear data from saved state
        outState.clear()
    }

    override fun onPostResume() {
        super.onPostResume()

        val activity = this

        // The first-landing flag defaults to true and is cleared at once, so onAccessInstall runs
        // only on the first landing recorded in Storage.
        exec {

            val firstLanding = Storage.get("SETTINGS.FIRST_TIME_LANDED", true, "HomeActivity.onPostResume")

            if (firstLanding) {

                Storage.put("SETTINGS.FIRST_TIME_LANDED", false)
            }

            if (firstLanding) {

                activity.onAccessInstall()
            }

            // Check saved chatId from SekurFcmServiceInbox, then CONTACT_ID from intent
            val chatId = SekurFcmServiceInbox.getChatId().get()

            // A positive chat id saved by the push service inbox switches to the chat list; zero
            // or negative is ignored.
            if (chatId > 0) {

                Console.log("Received chat ID: $chatId")

                activity.goToChatList()
            }

            // The default of -1 makes a missing CONTACT_ID skip this branch. A positive id cancels
            // that contact's notification and reloads the contact list on the UI thread.
            val contactId = activity.intent.getLongExtra(Const.CONTACT_ID, -1L)

            if (contactId > 0) {

                ui {

                    NotificationUtil.cancelNotification(activity.applicationContext, contactId)

                    activity.contactListFragment?.refresh()
                }
            }

            // Presence follows the network state at this moment: Online when available, otherwise
            // Offline, which changePresenceTo applies locally.
            Executor.MAIN.execute {

                val connected = NetworkUtil.isNetworkAvailable()

                if (connected) {

                    activity.changePresenceTo(PRESENCE.Online)

                } else {

                    activity.changePresenceTo(PRESENCE.Offline)
                }
            }

            activity.setupConnectivityIndicator()
        }
    }

    override fun onNewIntent(intent: Intent) {

        super.onNewIntent(intent)

        Console.log("Home activity :: STEP :: onNewIntent :: ${this.hashCode()}")

        try {
            // Safety check: ensure activity is not finishing
            if (isFinishing) {
                Console.log("Home activity :: onNewIntent :: Activity is finishing, ignoring intent")
                return
            }

            // setIntent makes this intent the one that later getIntent calls read, such as the
            // CONTACT_ID check in onPostResume and the chat list error receiver.
            setIntent(intent)

            val bundle = intent.getExtras()

            if (bundle != null) {
                Console.log("Home activity :: onNewIntent :: Processing intent extras")

                // If the bottom bar is not bound yet, the contact switch is tried once more after
                // 500 ms. It is dropped if the bar is still missing or the activity is finishing.
                if (bundle.getLong(Const.CONTACT_ID, 0L) != 0L) {
                    // Safety check for bottomNavigationView
                    val bnv = bottomNavigationView
                    if (bnv != null) {
                        bnv.selectedItemId = R.id.menu_navigation_item_contacts
                        goToContacts()
                    } else {
                        Console.log("Home activity :: onNewIntent :: BottomNavigationView not ready, deferring contact navigation")
                        // Defer navigation until views are ready
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isFinishing) {
                                val deferredBnv = bottomNavigationView
                                if (deferredBnv != null) {
                                    deferredBnv.selectedItemId = R.id.menu_navigation_item_contacts
                                    goToContacts()
                                }
                            }
                        }, 500)
                    }
                }

                val chatId = bundle.getLong(Const.CHAT_ID, 0L)
                if (chatId != 0L) {
                    Console.log("HomeActivity :: onNewIntent :: Handling notification CHAT_ID=$chatId - Applying sort by activity to ChatListFragment")

                    // Safety checks before UI operations
                    val bnv = bottomNavigationView
                    val fragment = chatListFragment

                    // Both the bar and the chat list must exist. Otherwise, the switch waits 500
                    // ms and the sort another 300 ms, keeping the same order as in doCreate.
                    if (bnv != null && fragment != null) {
                        // Switch to chat list tab and apply sort by activity logic
                        bnv.selectedItemId = R.id.menu_navigation_item_chats
                        goToChatList()

                        // Apply sort by activity and automatically open MessageListActivity for the specified chat
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isFinishing) {
                                chatListFragment?.let { fragment ->
                                    Console.log("HomeActivity :: onNewIntent :: Applying sort by activity and opening MessageListActivity for notification chat $chatId")
                                    try {
                                        fragment.applySortByActivity(chatId)
                                    } catch (e: Exception) {
                                        Console.log("HomeActivity :: onNewIntent :: Error applying sort by activity: ${e.message}")
                                        recordException(e)
                                    }
                                } ?: run {
                                    Console.log("HomeActivity :: onNewIntent :: ChatListFragment not available for sorting")
                                }
                            }
                        }, 300)
                    } else {
                        Console.log("Home activity :: onNewIntent :: Views not ready, deferring chat navigation")
                        // Defer chat navigation
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isFinishing) {
                                val bnv = bottomNavigationView
                                if (bnv != null && chatListFragment != null) {
                                    bnv.selectedItemId = R.id.menu_navigation_item_chats
                                    goToChatList()

                                    Handler(Looper.getMainLooper()).postDelayed({
                                        if (!isFinishing) {
                                            chatListFragment?.let { f ->
                                                try {
                                                    f.applySortByActivity(chatId)
                                                } catch (e: Exception) {
                                                    Console.log("HomeActivity :: onNewIntent :: Error applying sort by activity: ${e.message}")
                                                    recordException(e)
                                                }
                                            }
                                        }
                                    }, 300)
                                }
                            }
                        }, 500)
                    }

                    // Safety: remove extra in try-catch
                    try {
                        // CHAT_ID is removed right away, even when navigation is deferred; the
                        // delayed tasks already hold chatId as a captured value.
                        intent.removeExtra(Const.CHAT_ID)
                    } catch (e: Exception) {
                        Console.log("Home activity :: onNewIntent :: Error removing CHAT_ID extra: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure in routing the intent is recorded rather than thrown out of onNewIntent.
            Console.log("Home activity :: onNewIntent :: Critical error: ${e.message}")
            recordException(e)
        }
    }

    /**
     * Runs on the UI thread. The indicator view is looked up once, then configured with the
     * class's simple name as origin, detail display, the app theme for its dialog, white text, and
     * the default service set with debug on.
     */
    private fun setupConnectivityIndicator() {

        onUI {

            if (indicator == null) {

                indicator = findViewById(R.id.connectivityIndicator)
            }

            val me = HomeActivity::class.java.simpleName

            indicator?.setOrigin(me)

            indicator?.setShowDetails(true)

            indicator?.setDialogStyle(R.style.AppTheme)

            indicator?.setTextColor(ContextCompat.getColor(this@HomeActivity, R.color.white))

            indicator?.setServices(AvailableStatefulServicesBuilder(me)
                    .addServicesSet(AvailableServiceSet.DEFAULT).setDebug(true)
            )
        }
    }

    /**
     * The listener is set and the fragments are created before the chat item is selected.
     * Selecting it hands the item to onNavigationItemSelected, which shows the chat list fragment.
     */
    private fun setupBottomNavigationView() {

        bottomNavigationView = findViewById(R.id.bottom_navigation)
        bottomNavigationView?.setOnNavigationItemSelectedListener(this)

        setupFragments()

        // Initial state: chat list visible
        bottomNavigationView?.selectedItemId = R.id.menu_navigation_item_chats
    }

    /**
     * Shared by the drawer and the bottom bar. The drawer is closed for every item, and returning
     * true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        when (item.itemId) {
            R.id.menu_navigation_item_chats -> {
                goToChatList()
            }
            R.id.menu_navigation_item_contacts -> {
                goToContacts()
            }
            R.id.menu_navigation_item_secure_email -> {
                Console.debug("Opening secure email.")

                // Opens the mail app by its package name when it is installed. Otherwise, the web
                // page is opened in a browser, and having no browser is only logged.
                val launchIntent = packageManager.getLaunchIntentForPackage("com.sekur.mail")
                if (launchIntent != null) {
                    startActivity(launchIntent)
                } else {
                    // Fallback to open in browser if app is not installed
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://mail.privatalk.example/")
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Console.error(e)
                    }
                }
            }
            R.id.menu_navigation_item_about -> {
                val wrapper = ContextThemeWrapper(this, R.style.AppTheme)
                // The about text receives the version as "name (code)" and the current year as
                // format arguments.
                AlertDialog.Builder(wrapper, R.style.AppTheme)
                    .setTitle(R.string.about)
                    .setMessage(
                        getString(
                            R.string.about_info,
                            String.format(
                                "%s (%s)",
                                BaseApplication.getVersion(),
                                BaseApplication.versionCode
                            ),
                            Calendar.getInstance().get(Calendar.YEAR)
                        )
                    )
                    .setPositiveButton(R.string.ok) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    .show()
            }
            R.id.menu_navigation_item_help -> {
                Console.debug("Requesting help")
                // Opens an email draft addressed to the support address from resources.
                val to = arrayOf(getString(R.string.support_email))
                composeEmail(to)
            }
            R.id.menu_navigation_item_profile -> {
                Console.debug("Starting profile activity.")
                profileRequested()
            }
            R.id.menu_navigation_item_terms_and_conditions -> {
                Console.debug("Starting terms and conditions activity.")
                Navigator.startTermsAndConditionsActivity(this)
            }
            R.id.menu_navigation_item_share -> {
                val msg = "Join me on PrivaTalk"
                val link = "https://messenger.privatalk.example/register"
                shareLink(this, msg, link, msg)
            }

            // Opens the sign-out confirmation rather than signing out at once.
            R.id.menu_navigation_item_logout -> logout()
        }

        return true
    }

    private fun profileRequested() {

        val activity = this

        // When offline, a toast is shown. Otherwise, the profile screen is started from the
        // context held by ContextProviderImpl.
        Executor.MAIN.execute {

            if (NetworkUtil.isOffline()) {

                onUI {

                    Toast.makeText(
                        activity,
                        R.string.presence_offline,
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {
                onUI {
                    Navigator.startProfileActivity(ContextProviderImpl.INSTANCE.getContext())
                }

            }
        }
    }

    private fun setupNavigationDrawer(toolbar: Toolbar): NavigationView {

        val drawer: DrawerLayout = findViewById(R.id.drawer_layout)

        drawer.setScrimColor(ContextCompat.getColor(this, R.color.colorDrawerBackground))

        // The toggle links the toolbar's drawer icon to the drawer, and syncState below sets the
        // icon to match the drawer's current state.
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        drawer.addDrawerListener(toggle)
        // A second listener hides the soft keyboard whenever the drawer opens, if some view has
        // focus.
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                val inputMethodManager =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                val focused = currentFocus
                if (focused != null) {
                    inputMethodManager.hideSoftInputFromWindow(focused.windowToken, 0)
                }
            }
        })
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        val secMailLink = navigationView.menu.findItem(R.id.menu_navigation_item_secure_email)
        if (secMailLink != null) {
            val user = UserRepositorySingletonImpl.INSTANCE.getUser(false)
            if (user != null) {
                val code = user.userType
                // The secure email item is hidden when userType is 6 through 9 and shown for any
                // other value; for example, 7 hides it, while 5 or 10 shows it. With no stored
                // user, it stays visible.
                secMailLink.isVisible = code < 6 || code > 9
            } else {
                secMailLink.isVisible = true
            }
        }

        return navigationView
    }

    /**
     * Shows an error message and logs out when the dialog is closed.
     *
     * @param messageId Error message ID to show.
     * @param args      Optional arguments for message formatting.
     */
    fun showErrorAndClose(messageId: Int, vararg args: Any?) {

        // Both dialog actions call logout(), which opens the sign-out confirmation instead of
        // signing out directly.
        Console.log("Showing error and close: %s, %s", messageId, args)

        if (isFinishing) {

            return

        }

        hideProgress()

        val activity = this
        DialogFactory.createAlertDialog(this, R.string.alert_error,
            messageId,
            { activity.logout() },
            { activity.logout() }
        )
    }

    /**
     * Shows an error message.
     *
     * @param messageId Error message ID to show.
     * @param args      Optional arguments for message formatting.
     */
    fun showError(messageId: Int, vararg args: Any?) {

        Console.log("Show error: %s, %s", messageId, args)

        if (!isFinishing) {

            // Any progress dialog is hidden first, so the error is not shown together with it. The
            // factory result is shown only when it is not null.
            hideProgress()

            val dialog = DialogFactory.createAlertDialog(this, R.string.alert_error,
                    messageId)

            dialog?.show()
        }
    }

    override fun onDestroy() {

        // Preloading is stopped on every destroy. The static flags, the fragment cache and old
        // preloads are cleared only when finishing, so a configuration change keeps them.
        Console.log("Home activity :: DESTROYING")

        // Stop cache preloading
        MessageCachePreloader.stopPreloading()

        // Clear static fragment cache if activity is finishing
        if (isFinishing) {
            isInitialized = false
            cachedChatListFragment = null
            cachedContactListFragment = null
            isHomeActivityCreated = false  // Mark as destroyed

            MessageCachePreloader.cleanupOldPreloads()
        }

        // Each receiver is removed in its own try block, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, for example when
        // doCreate never ran.
        try {

            unregisterReceiver(profilePhotoChangedBroadcastReceiver)

        } catch (e: Exception) {

            Console.error(e)
        }

        try {

            unregisterReceiver(messageLifetimeChangedBroadcastReceiver)

        } catch (e: Exception) {

            Console.error(e)
        }

        try {

            unregisterReceiver(contactRequestNotificationReceiver)

        } catch (e: Exception) {

            Console.error(e)
        }

        try {

            unregisterReceiver(contactResponseNotificationReceiver)

        } catch (e: Exception) {

            Console.error(e)
        }

        try {

            unregisterReceiver(sipRegistrationReceiver)

        } catch (e: Exception) {

            Console.error(e)
        }

        try {

            unregisterReceiver(chatListErrorReceiver)

        } catch (e: Exception) {

            Console.error(e)
        }

        try {

            unregisterReceiver(logoutReceiver)

        } catch (e: Exception) {

            Console.error(e)
        }

        super.onDestroy()

        Console.log("Home activity :: DESTROYED")
    }

    fun showProgress() {}

    override fun onStart() {

        super.onStart()

        Console.log("Home activity :: STEP :: onStart :: ${this.hashCode()}")
    }

    override fun onStop() {

        super.onStop()

        Console.log("Home activity :: STEP :: onStop :: ${this.hashCode()}")
    }

    /**
     * Shows a predefined progress dialog.
     *
     * @param titleId Title ID to show.
     * @param args    Optional arguments for title formatting.
     */
    fun showProgress(titleId: Int, vararg args: Any?) {

        Console.log("Showing progress: %s, %s", titleId, args)

        if (isFinishing) {

            return
        }

        // An open dialog is dismissed before being replaced, so only one is tracked.
        if (this.progressDialog != null && progressDialog?.isShowing!!) {

            progressDialog?.dismiss()

            progressDialog = null
        }

        progressDialog = DialogFactory.createProgressDialog(this,
            R.string.alert_doing, titleId
        )
    }

    /**
     * Hides the default progress dialog.
     */
    fun hideProgress() {

        // Does nothing while finishing or when no dialog is tracked.
        if (!isFinishing && progressDialog != null) {

            progressDialog!!.dismiss()

            progressDialog = null
        }
    }

    /**
     * Dismisses a dialog.
     *
     * @see .getDialog
     */
    override fun dismissDialog() {

        // Closes both the base class dialog and the sign-out dialog. The sign-out dialog uses
        // dismissAllowingStateLoss, which does not throw when state has already been saved.
        dialog?.dismiss()

        dialog = null

        soDialog?.dismissAllowingStateLoss()

        soDialog = null
    }

    /**
     * Called when the push token has been registered.
     */
    fun onTokenRegistered(token: String) {

        Console.debug("The GCM token registered with PrivaTalk servers.")

        // The progress dialog is hidden even if none was shown.
        hideProgress()
    }

    /**
     * Shows an error if there was issue with token registration.
     *
     * @param error Error wrapper.
     */
    fun onTokenRegistrationFailed(error: Throwable) {

        recordException(error)

        hideProgress()

        // A failure leads to a retry dialog whose button calls registerForPushNotifications again.
        showPushRegistrationRetryDialog(R.string.activity_home_message_gcm_token_registration_failed)
    }

    private fun registerForPushNotifications() {

        val activity = this

        Executor.MAIN.execute {

            // Runs only when a network is available. Otherwise nothing is retried here; reload or
            // the retry dialog call it again later.
            if (NetworkUtil.isNetworkAvailable()) {

                Console.info("We are about to to register for push messages")

                // The FCM token is fetched asynchronously. A failed fetch is recorded, and an
                // empty token is only logged.
                val task = FirebaseMessaging.getInstance().token

                task.addOnFailureListener { e -> recordException(e) }

                task.addOnSuccessListener { token ->

                    if (!TextUtils.isEmpty(token)) {

                        Console.log("FCM token obtained")

                        try {

                            AccountsRepositorySingletonImpl.INSTANCE.registerPushNotificationToken(
                                token,
                                object : OnObtain<Boolean> {

                                    override fun onFailure(error: Throwable) {

                                        activity.onTokenRegistrationFailed(error)
                                    }

                                    override fun onCompleted(result: Boolean) {

                                        // A false result is turned into an IOException, so it
                                        // follows the same failure path and retry dialog as a
                                        // thrown error.
                                        if (result) {

                                            activity.onTokenRegistered(token)

                                        } else {

                                            val exception = IOException("API failed")

                                            activity.onTokenRegistrationFailed(exception)
                                        }
                                    }
                                }
                            )
                        } catch (e: IllegalArgumentException) {

                            // An IllegalArgumentException from the repository also leads to the
                            // retry dialog, while any other exception is only logged.
                            Console.error("ERROR: " + e.message)

                            activity.onTokenRegistrationFailed(e)

                        } catch (e: Exception) {

                            Console.error(e)
                        }

                    } else {

                        Console.error("Obtaining token failed")
                    }
                }
            }
        }
    }

    override fun onRegistrationChanged(newState: RegistrationState) {

        Console.log("onRegistrationChanged: %s", newState)

        // States are compared by their text, and only Ok is logged as a success.
        if (newState.toString() == RegistrationState.Ok.toString()) {

            Console.log("SIP registration completed with success")
        }
    }

    /**
     * Shows a push messaging registration retry dialog.
     *
     * @param messageId Message ID to show.
     * @param args      Optional arguments for message formatting.
     */
    private fun showPushRegistrationRetryDialog(messageId: Int, vararg args: Any?) {

        Console.log("Showing push registration retry dialog: %s, %s", messageId, args)

        // isCreated comes from the base class. Until it is true, registration is started again at
        // once instead of showing a dialog.
        if (!isCreated) {

            Console.warning("showPushRegistrationRetryDialog(): activity not created, retrying the push registration")

            registerForPushNotifications()

            return
        }

        if (!isFinishing) {

            val activity = this
            onUI {
                DialogFactory.createConfirmationDialog(activity, messageId, R.string.retry) {
                    activity.registerForPushNotifications() }
            }
        }
    }

    private fun switchToFragment(fragment: Fragment?) {

        // Switching to the fragment already shown does nothing.
        if (visibleFragment == fragment) {

            return
        }

        val fragmentManager = supportFragmentManager

        val transaction = fragmentManager.beginTransaction()

        visibleFragment?.let { transaction.hide(it) }

        Console.log("Switching to fragment: %s", fragment)

        // fragment must not be null; callers pass chatListFragment or contactListFragment after
        // setupFragments has set them. commitAllowingStateLoss lets the switch run from posted
        // tasks and receivers even after state has been saved.
        transaction.show(fragment!!)
        transaction.commitAllowingStateLoss()

        visibleFragment = fragment

        Console.log("Switched to fragment: %s", fragment)

        // Store the currently active fragment
        val activity = this
        // The tag, TAG_CHATS or TAG_CONTACTS from setupFragments, is stored under
        // HOME_ACTIVE_FRAGMENT off the UI thread. An empty or missing tag is not written.
        exec {
            activity.visibleFragment?.tag?.let {
                if (it.isNotEmpty()) {
                    Storage.put(Const.HOME_ACTIVE_FRAGMENT, it)
                }
            }
        }
    }

    private fun composeEmail(addresses: Array<String>) {

        // ACTION_SENDTO with a mailto: URI limits the choice to email apps. The addresses and a
        // fixed subject prefix go in as extras, and having no mail app is logged and reported.
        val intent = Intent(Intent.ACTION_SENDTO).apply {

            data = Uri.parse("mailto:")

            putExtra(Intent.EXTRA_EMAIL, addresses)

            putExtra(Intent.EXTRA_SUBJECT, "PrivaTalk: ")
        }

        try {

            startActivity(intent)

        } catch (e: Exception) {

            Console.error(e)

            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun handleNetwork() {

        super.handleNetwork()

        val activity = this

        // After the base handling, the network is checked on Executor.MAIN with a 1000 ms
        // argument. If the network is back, services are started, the screen reloads and presence
        // is set to Online; on a loss, presence is set to Offline, which changePresenceTo applies
        // locally.
        Executor.MAIN.execute({

            if (NetworkUtil.isNetworkAvailable()) {

                Console.log("Network connection established")

                activity.startServices()

                activity.reload("handleNetwork")

                activity.changePresenceTo(PRESENCE.Online)

            } else {

                Console.warning("Network connection lost")

                activity.changePresenceTo(PRESENCE.Offline)
            }

        }, 1000L)
    }
    
    /**
     * The dialog appears at most once per install: the app_prefs flag battery_optimization_asked
     * is written right after showing it, whatever the answer. The process flag also stops later
     * creations in the same run from checking again.
     */
    private fun requestBatteryOptimizationExemption() {
        try {
            // Skip if already requested in this session
            if (batteryOptimizationRequested) return

            val packageName = packageName
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager

            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
                if (!prefs.getBoolean("battery_optimization_asked", false)) {
                    dialogBuilder()
                        ?.setTitle("Keep App Active")
                        ?.setMessage(getString(R.string.battery_optimization_message))
                        ?.setPositiveButton("Allow") { _, _ ->
                            try {
                                // Allow opens the system request for this package. If no activity
                                // handles it, the general battery optimization list is opened, and
                                // if that also fails, a toast explains it.
                                val intent = Intent()
                                intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                                intent.data = Uri.parse("package:$packageName")
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                try {
                                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                                } catch (ex: Exception) {
                                    Toast.makeText(
                                        this,
                                        getString(R.string.battery_optimization_settings_error),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                        ?.setNegativeButton(getString(R.string.battery_optimization_skip)) { _, _ ->
                            // User chose to skip, don't ask again
                            batteryOptimizationRequested = true
                        }
                        ?.setCancelable(false)
                        ?.show()
                    prefs.edit().putBoolean("battery_optimization_asked", true).apply()
                }
            } else {
                Console.log("Battery optimizations already disabled for app")
            }
            // Mark as requested to avoid repeated requests in this session
            batteryOptimizationRequested = true
        } catch (e: Exception) {
            // Failures are recorded and logged, so they never interrupt onCreate.
            recordException(e)
            Console.log("Failed to request battery optimization exemption: ${e.message}")
        }
    }

    /**
     * Shows an in app notification while the activity is visible.
     *
     * @param text Text to show.
     */
    override fun showSnackBarNotification(text: String) {

        // Notices are dropped while the activity is paused, since activityVisible is false then.
        if (activityVisible) {

            super.showSnackBarNotification(text)
        }
    }
}
