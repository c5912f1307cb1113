/*
 * Decides when the app's data should be loaded again and tracks whether a load is running or done,
 * as one process-wide object. Requests come from callers through startDataLoading,
 * refreshDataIfNeeded and waitForDataReady, and from screen-on, unlock and leave-idle broadcasts,
 * which first pass their own wake-up debounce. An accepted load polls SekurDataManager until
 * contacts and chats exist. completeDataLoading then holds the result until at least MIN_LOAD_TIME
 * has passed, and finishDataLoading updates the flags, runs the queued completion callbacks once
 * and tells the state listeners. initialize must run first, or no wake-up refreshes happen.
 */
package ch.dalnelin.privatalk.commons.loading

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.util.BuildConfigUtil
import ch.dalnelin.privatalk.commons.util.NetworkUtil

import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Centralized data loading manager that handles:
 * - Smart debouncing to prevent redundant calls
 * - Screen wake-up detection and data refresh
 * - Minimum display times for better UX
 */
internal object DataLoadingManager {

    private const val TAG = "DataLoadingManager"

    /**
     * Timings in milliseconds. A finished load is held until MIN_LOAD_TIME after its start. The
     * timeout posted by startDataLoading ends a load still marked in progress after MAX_LOAD_TIME.
     * WAKE_UP_DELAY is both the pause before the deep-sleep check and the retry period in
     * performDataLoading.
     */
    private const val MIN_LOAD_TIME = 1500L
    private const val MAX_LOAD_TIME = 15000L
    private const val WAKE_UP_DELAY = 500L

    // Smart debounce configuration from BuildConfig
    private val MIN_REFRESH_INTERVAL = BuildConfigUtil.getMinRefreshInterval()  // Configurable interval
    private val DEBOUNCE_WINDOW = BuildConfigUtil.getDebounceWindow()  // Configurable debounce window

    /**
     * Set true by a successful finish or when isDataReady() finds contacts present. Cleared by
     * forced loads, cleanup and resetDataState. It decides whether the interval checks in
     * startDataLoading may skip a load.
     */
    @Volatile
    private var isDataReady = AtomicBoolean(false)

    /**
     * True from the moment startDataLoading accepts a request until finishDataLoading, cleanup or
     * resetDataState clears it. While it is set, new requests are coalesced and rejected.
     */
    @Volatile
    private var isLoadingInProgress = AtomicBoolean(false)

    /**
     * Used only in log lines. It holds the origin that started the load, with the origins of
     * rejected requests appended, for example "tabA, deepSleepWakeUp".
     */
    @Volatile
    private var pendingLoadOrigin: String? = null

    /**
     * Start time of the current load, which also serves as its identity. Timeout and retry posts
     * from an older load do nothing once a newer load has replaced this value.
     */
    @Volatile
    private var loadStartTime = AtomicLong(0L)
    /**
     * These timestamps all start at 0. The first wake-up, request or refresh check therefore sees
     * a huge gap and passes every interval test.
     */
    @Volatile
    private var lastWakeUpTime = AtomicLong(0L)
    @Volatile
    private var lastLoadCompletionTime = AtomicLong(0L)
    @Volatile
    private var lastLoadRequestTime = AtomicLong(0L)

    /**
     * Run once on the next successful finish and then dropped; a failed finish keeps them queued.
     * Copy-on-write lists allow adding from one thread while another iterates.
     */
    private val loadCompleteCallbacks = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Called with true when a load is accepted and with false when it finishes, whether or not it
     * succeeded. Only cleanup removes them.
     */
    private val loadingStateCallbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()

    private var screenReceiver: BroadcastReceiver? = null

    private var applicationContext: Context? = null

    /**
     * Stops a repeated initialize from registering a second receiver.
     */
    private var isReceiverRegistered = AtomicBoolean(false)

    /**
     * Initialize with screen wake-up monitoring
     */
    fun initialize(context: Context) {
        Console.log("$TAG :: Initializing")
        Console.log("$TAG :: Min refresh interval: ${MIN_REFRESH_INTERVAL / 1000}s")
        Console.log("$TAG :: Debounce window: ${DEBOUNCE_WINDOW}ms")
        // Keeps the application context rather than the caller's, because this object outlives any
        // activity and later needs the context to unregister.
        applicationContext = context.applicationContext
        registerScreenReceiver()
    }

    private fun registerScreenReceiver() {
        val context = applicationContext ?: return

        if (isReceiverRegistered.get()) {
            Console.log("$TAG :: Screen receiver already registered")
            return
        }

        try {
            screenReceiver = object : BroadcastReceiver() {
                // A receiver registered this way gets onReceive on the main thread, so
                // onScreenWakeUp runs there. Screen-on and unlock can arrive close together; the
                // wake-up debounce keeps the second one from acting.
                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.action) {
                        Intent.ACTION_SCREEN_ON -> {
                            Console.log("$TAG :: Screen turned ON")
                            onScreenWakeUp()
                        }
                        Intent.ACTION_USER_PRESENT -> {
                            Console.log("$TAG :: User present (unlocked)")
                            onScreenWakeUp()
                        }
                        PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED -> {
                            // This broadcast arrives both on entering and on leaving idle mode;
                            // only leaving counts as a wake-up.
                            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                            if (!pm.isDeviceIdleMode) {
                                Console.log("$TAG :: Device exited idle mode")
                                onScreenWakeUp()
                            }
                        }
                    }
                }
            }

            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            }

            // If this throws, isReceiverRegistered stays false, so a later initialize tries again.
            context.registerReceiver(screenReceiver, filter)
            isReceiverRegistered.set(true)
            Console.log("$TAG :: Screen receiver registered successfully")

        } catch (e: Exception) {
            Console.error("$TAG :: Failed to register screen receiver: ${e.message}")
            e.recordException()
        }
    }

    /**
     * Handle screen wake-up with smart debouncing
     */
    private fun onScreenWakeUp() {
        // Example with a debounce window of, say, 2000 ms: a screen-on at time t and an unlock at
        // t+800 ms give 800 < 2000, so the unlock is dropped and lastWakeUpTime stays at t.
        val currentTime = System.currentTimeMillis()
        val timeSinceLastWakeUp = currentTime - lastWakeUpTime.get()

        Console.log("$TAG :: Screen wake-up detected, time since last: ${timeSinceLastWakeUp}ms")

        // Debounce rapid wake-up events
        val debounceWindow = BuildConfigUtil.getDebounceWindow()
        if (timeSinceLastWakeUp < debounceWindow) {
            Console.log("$TAG :: Recent wake-up already handled (${timeSinceLastWakeUp}ms < ${debounceWindow}ms), skipping")
            return
        }

        // The time is recorded before the deep-sleep test, so any accepted event restarts the
        // window even when no refresh follows.
        lastWakeUpTime.set(currentTime)

        // After a long time since last wake-up (deep sleep), check whether a refresh is needed
        if (timeSinceLastWakeUp > 30000) { // 30 seconds = deep sleep
            Console.log("$TAG :: Deep sleep detected (${timeSinceLastWakeUp}ms), checking if refresh needed")

            // Small delay before checking
            Handler(Looper.getMainLooper()).postDelayed({
                // The gap is measured from the wake-up time captured above, not from when this
                // delayed block runs, so WAKE_UP_DELAY is not counted in it.
                val timeSinceLastLoad = currentTime - lastLoadCompletionTime.get()

                if (NetworkUtil.isNetworkAvailable()) {
                    // Refresh only if the last load is older than the minimum refresh interval
                    val minWakeUpRefresh = BuildConfigUtil.getMinRefreshInterval()

                    if (timeSinceLastLoad > minWakeUpRefresh) {
                        Console.log("$TAG :: Triggering data refresh after deep sleep")
                        // The call is not forced, so the debounce and in-progress checks in
                        // startDataLoading can still reject it.
                        startDataLoading("deepSleepWakeUp", force = false)
                    } else {
                        Console.log("$TAG :: Deep sleep but recent refresh exists (${timeSinceLastLoad}ms ago, min: ${minWakeUpRefresh}ms)")
                    }
                } else {
                    Console.log("$TAG :: No network available after wake-up")
                }
            }, WAKE_UP_DELAY)
        } else {
            Console.log("$TAG :: Short background period, no refresh needed")
        }
    }

    /**
     * Smart refresh for use from tabs/activities
     */
    fun refreshDataIfNeeded(origin: String): Boolean {
        // Returns true only when startDataLoading accepted a new load. False means there is no
        // network, the data is fresh, or startDataLoading rejected the request.
        val currentTime = System.currentTimeMillis()
        val timeSinceLastLoad = currentTime - lastLoadCompletionTime.get()

        Console.log("$TAG :: refreshDataIfNeeded :: Origin='$origin', timeSinceLastLoad=${timeSinceLastLoad}ms")

        if (!NetworkUtil.isNetworkAvailable()) {
            Console.log("$TAG :: No network available for refresh")
            return false
        }

        // Only refresh if data is stale (configurable time passed)
        val minRefreshInterval = BuildConfigUtil.getMinRefreshInterval()
        // Either stale data or data not yet marked ready starts a load. While
        // lastLoadCompletionTime is still 0 the gap is huge, so this test passes.
        if (timeSinceLastLoad > minRefreshInterval || !isDataReady.get()) {
            Console.log("$TAG :: Refresh needed (last: ${timeSinceLastLoad}ms ago, min: ${minRefreshInterval}ms), starting data loading")
            return startDataLoading(origin, force = false)
        }

        Console.log("$TAG :: No refresh needed, data is fresh (${timeSinceLastLoad}ms < ${minRefreshInterval}ms)")
        return false
    }

    /**
     * Start data loading with smart debouncing and coalescing
     */
    fun startDataLoading(origin: String, force: Boolean = false): Boolean {
        val logPrefix = "$TAG :: startDataLoading :: Origin='$origin'"
        val currentTime = System.currentTimeMillis()

        Console.log("$logPrefix :: START :: Force=$force")

        // Smart debouncing - prevent rapid successive calls
        val timeSinceLastRequest = currentTime - lastLoadRequestTime.get()
        val debounceWindow = BuildConfigUtil.getDebounceWindow()
        if (timeSinceLastRequest < debounceWindow && !force) {
            Console.log("$logPrefix :: Debouncing - request made ${timeSinceLastRequest}ms ago (window: ${debounceWindow}ms)")
            return false
        }

        lastLoadRequestTime.set(currentTime)

        // Coalesce concurrent requests
        if (isLoadingInProgress.get()) {
            Console.log("$logPrefix :: Already loading from '$pendingLoadOrigin', coalescing requests")
            pendingLoadOrigin = "$pendingLoadOrigin, $origin"
            return false
        }

        // Check minimum interval between loads
        val timeSinceLastLoad = currentTime - lastLoadCompletionTime.get()
        val minRefreshInterval = BuildConfigUtil.getMinRefreshInterval()
        if (!force && timeSinceLastLoad < minRefreshInterval && isDataReady.get()) {
            Console.log("$logPrefix :: Too soon since last load (${timeSinceLastLoad}ms ago, min: ${minRefreshInterval}ms), skipping")
            return false
        }

        // Together with the check above, a non-forced call goes past this point only while data is
        // not ready or is stale.
        if (!force && isDataReady.get() && timeSinceLastLoad < minRefreshInterval) {
            Console.log("$logPrefix :: Data already ready, skipping")
            return false
        }

        // Clearing readiness makes callers of waitForDataReady queue until this load finishes.
        if (force) {
            Console.log("$logPrefix :: Force reload requested, resetting data state")
            isDataReady.set(false)
        }

        // The state is set here, before the work starts, so later calls see the load as in
        // progress.
        isLoadingInProgress.set(true)
        loadStartTime.set(currentTime)
        pendingLoadOrigin = origin

        // Notify loading started
        notifyLoadingStateChanged(true)

        Console.log("$logPrefix :: Starting data loading operation")

        // Start loading on background thread
        exec {
            // If the first attempt throws, the load ends as a failure, and queued completion
            // callbacks keep waiting.
            try {
                performDataLoading(logPrefix)
            } catch (e: Exception) {
                Console.error("$logPrefix :: Error during data loading: ${e.message}")
                e.recordException()
                completeDataLoading(logPrefix, false)
            }
        }

        // Timeout handler
        Handler(Looper.getMainLooper()).postDelayed({
            // Compares against the start time captured by this call, so the timeout can only end
            // the same load. Since MAX_LOAD_TIME exceeds MIN_LOAD_TIME, completion is immediate
            // and counts as success, which marks data ready and runs the callbacks even if
            // contacts or chats are still missing.
            if (isLoadingInProgress.get() && loadStartTime.get() == currentTime) {
                Console.warning("$logPrefix :: Timeout reached, force completing load")
                completeDataLoading(logPrefix, true)
            }
        }, MAX_LOAD_TIME)

        return true
    }

    /**
     * Perform the actual data loading
     */
    private fun performDataLoading(logPrefix: String) {
        Console.log("$logPrefix :: performDataLoading :: START")
        // Captured so each queued retry can confirm that the same load is still running.
        val startedAt = loadStartTime.get()

        try {
            // Check if managers are initialized and set ready if they are
            val dataManager = SekurDataManager.obtain()
            val data = dataManager?.obtain()

            Console.log("$logPrefix :: DataManager obtained: ${dataManager != null}, Data obtained: ${data != null}")

            // Both contacts and chats must be non-null. If either is missing, or the data is null,
            // another attempt is posted to the main looper.
            if (data != null) {
                val contactsReady = data.getContacts() != null
                val chatsReady = data.chats != null
                Console.log("$logPrefix :: Contacts ready: $contactsReady, Chats ready: $chatsReady")

                if (contactsReady && chatsReady) {
                    Console.log("$logPrefix :: All data managers ready - completing successfully")
                    completeDataLoading(logPrefix, true)
                    return
                } else {
                    Console.log("$logPrefix :: Data managers not ready, retrying in 500ms...")
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Retries run on the main looper every WAKE_UP_DELAY until both contacts
                        // and chats are non-null or this load has ended. Only the first attempt
                        // runs inside exec. If they never appear, the MAX_LOAD_TIME timeout ends
                        // the in-progress state.
                        if (isLoadingInProgress.get() && loadStartTime.get() == startedAt) {
                            performDataLoading(logPrefix)
                        }
                    }, WAKE_UP_DELAY)
                    return
                }
            } else {
                Console.log("$logPrefix :: Data manager not ready, retrying in 500ms...")
                Handler(Looper.getMainLooper()).postDelayed({
                    if (isLoadingInProgress.get() && loadStartTime.get() == startedAt) {
                        performDataLoading(logPrefix)
                    }
                }, WAKE_UP_DELAY)
                return
            }

        } catch (e: Exception) {
            // Here an exception counts as success, unlike a throw caught in the exec block of
            // startDataLoading, which completes as a failure.
            Console.error("$logPrefix :: Error checking data managers: ${e.message}")
            e.recordException()
            // Complete anyway to allow callbacks
            Console.log("$logPrefix :: Completing as success despite error to allow callbacks")
            completeDataLoading(logPrefix, true)
        }
    }

    /**
     * Complete data loading with minimum display time
     */
    private fun completeDataLoading(logPrefix: String, success: Boolean) {
        Console.log("$logPrefix :: completeDataLoading :: Success=$success")

        // Example: a load that found its data after 400 ms waits 1100 ms more; one that took 2000
        // ms finishes at once.
        val loadDuration = System.currentTimeMillis() - loadStartTime.get()

        // Ensure minimum display time
        if (loadDuration < MIN_LOAD_TIME) {
            val remainingTime = MIN_LOAD_TIME - loadDuration
            Console.log("$logPrefix :: Waiting ${remainingTime}ms more for minimum display time")

            Handler(Looper.getMainLooper()).postDelayed({
                finishDataLoading(logPrefix, success)
            }, remainingTime)
        } else {
            finishDataLoading(logPrefix, success)
        }
    }

    private fun finishDataLoading(logPrefix: String, success: Boolean) {
        Console.log("$logPrefix :: finishDataLoading :: Success=$success")

        // The flags are cleared before the callbacks run, so a callback that calls
        // startDataLoading does not find a load in progress. Its own debounce still applies.
        isLoadingInProgress.set(false)
        pendingLoadOrigin = null

        if (success) {
            isDataReady.set(true)
            lastLoadCompletionTime.set(System.currentTimeMillis())

            // Execute callbacks
            val callbacks = loadCompleteCallbacks.toList()
            loadCompleteCallbacks.clear()

            Console.log("$logPrefix :: Executing ${callbacks.size} pending callbacks")

            callbacks.forEach { callback ->
                try {
                    callback()
                } catch (e: Exception) {
                    Console.error("$logPrefix :: Error executing callback: ${e.message}")
                    e.recordException()
                }
            }
        }

        // Notify loading finished
        notifyLoadingStateChanged(false)

        Console.log("$logPrefix :: Data loading completed")
    }

    /**
     * Register callback for when loading completes
     */
    fun waitForDataReady(callback: () -> Unit) {
        // Goes through isDataReady(), which may set the flag from a contacts check. The callback
        // then runs synchronously on the caller's thread.
        if (isDataReady()) {
            Console.log("$TAG :: Data already ready, executing callback immediately")
            try {
                callback()
            } catch (e: Exception) {
                e.recordException()
            }
        } else {
            Console.log("$TAG :: Adding callback to wait for data ready")
            loadCompleteCallbacks.add(callback)

            // startDataLoading can still decline, for example inside the debounce window. The
            // callback then stays queued until a later successful load.
            if (!isLoadingInProgress()) {
                Console.log("$TAG :: Data not ready and not loading, starting load")
                startDataLoading("waitForDataReady")
            }
        }
    }

    /**
     * Register for loading state changes
     */
    fun registerLoadingStateCallback(callback: (Boolean) -> Unit) {
        loadingStateCallbacks.add(callback)
    }

    private fun notifyLoadingStateChanged(isLoading: Boolean) {
        Console.log("$TAG :: Notifying ${loadingStateCallbacks.size} callbacks: isLoading=$isLoading")
        loadingStateCallbacks.forEach { callback ->
            try {
                callback(isLoading)
            } catch (e: Exception) {
                Console.error("$TAG :: Error in loading state callback: ${e.message}")
                e.recordException()
            }
        }
    }

    /**
     * Check if currently loading
     */
    fun isLoadingInProgress(): Boolean = isLoadingInProgress.get()

    /**
     * Check if data is ready
     */
    fun isDataReady(): Boolean {
        // Only a false flag is checked again; a true flag is returned without looking at the
        // managers.
        val cachedReady = isDataReady.get()

        // If cached state says not ready, double-check with actual data managers
        if (!cachedReady) {
            val actuallyReady = checkIfDataActuallyReady()
            if (actuallyReady) {
                Console.log("$TAG :: Data managers are actually ready, updating cached state")
                isDataReady.set(true)
                return true
            }
        }

        return cachedReady
    }

    /**
     * Here contacts alone count, whereas performDataLoading also waits for chats. Any exception
     * counts as not ready.
     */
    private fun checkIfDataActuallyReady(): Boolean {
        return try {
            val data = SekurDataManager.obtain().obtain()
            data?.getContacts() != null
        } catch (e: Exception) {
            e.recordException()
            false
        }
    }

    /**
     * Cleanup resources
     */
    fun cleanup() {
        // Timestamps are kept, so after a new initialize the debounce and refresh intervals still
        // count from earlier activity. Pending timeout and retry posts then do nothing, because
        // they check isLoadingInProgress.
        Console.log("$TAG :: Cleaning up")
        try {
            screenReceiver?.let { receiver ->
                applicationContext?.unregisterReceiver(receiver)
                screenReceiver = null
                isReceiverRegistered.set(false)
                Console.log("$TAG :: Screen receiver unregistered")
            }
        } catch (e: Exception) {
            Console.error("$TAG :: Error during cleanup: ${e.message}")
            e.recordException()
        }

        loadCompleteCallbacks.clear()
        loadingStateCallbacks.clear()
        isDataReady.set(false)
        isLoadingInProgress.set(false)
    }

    /**
     * Reset data ready state to allow reloading
     */
    fun resetDataState() {
        // Unlike cleanup, this keeps the receiver and the state listeners and does not notify
        // them. The next startDataLoading is still subject to the debounce, but with data no
        // longer ready the interval checks let it through.
        Console.log("$TAG :: Resetting data state")
        isDataReady.set(false)
        isLoadingInProgress.set(false)
        loadCompleteCallbacks.clear()
    }
}
