/*
 * Keeps a process-wide reference to the application, counts started activities and remembers the
 * order in which live activities were resumed. onCreate publishes the instance, turns on log-only
 * StrictMode unless it is disabled, registers the activity tracker, initializes Firebase and then
 * calls the subclass's onDoCreate. When stopped, it hands every manager's data to that manager's
 * apply step on the main executor. The companion's getters all go through takeContext, which
 * throws until attachBaseContext or onCreate has set the instance.
 */
package com.dalrovia.commons.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.StrictMode

import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManagement
import com.dalrovia.commons.messaging.firebase.FirebaseConfigurationManager
import com.google.firebase.FirebaseApp

import java.util.concurrent.atomic.AtomicInteger

/**
 * The application: reachable from anywhere through takeContext(), tracks its activities and
 * stores the managers' data when the app leaves the foreground.
 */
abstract class BaseApplication : Application(), Application.ActivityLifecycleCallbacks,
    DefaultLifecycleObserver {

    companion object {

        /**
         * Volatile so that a thread other than the main one sees the instance once it is set.
         */
        @Volatile
        private var instance: BaseApplication? = null

        private val foregroundActivities = AtomicInteger()

        fun takeContext(): BaseApplication =

            instance ?: throw IllegalStateException("The application has not been created yet")

        /**
         * The version name from the package, e.g. "3.7.18".
         */
        fun getVersion(): String = takeContext().packageInfo.versionName ?: ""

        /**
         * PackageInfoCompat gives the long version code on every API level, not only where
         * PackageInfo exposes it.
         */
        val versionCode: Long
            get() = PackageInfoCompat.getLongVersionCode(takeContext().packageInfo)

        fun getForegroundActivityCount() = foregroundActivities.get()
    }

    abstract val secretsKey: String

    abstract val isProduction: Boolean

    abstract val isStrictModeDisabled: Boolean

    abstract fun takeSalt(): String

    abstract fun getDetectPhoneCallReceived(): Boolean

    /**
     * Groups of managers whose data is stored when the app goes to the background.
     */
    abstract fun populateManagers(): List<List<DataManagement<*>>>

    abstract fun onDoCreate()

    /**
     * Looked up once, on first use and with no flags; both version getters share it.
     */
    private val packageInfo: PackageInfo by lazy { packageManager.getPackageInfo(packageName, 0) }

    // Live activities, the most recently resumed last.
    private val activities = mutableListOf<Activity>()

    private val tracker = object : ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {

            synchronized(activities) { activities.add(activity) }
        }

        override fun onActivityStarted(activity: Activity) {

            foregroundActivities.incrementAndGet()
        }

        override fun onActivityResumed(activity: Activity) {

            synchronized(activities) {

                // Removing before adding moves an activity that is already listed to the end, so
                // each activity appears once and getTopActivity returns the one resumed last.
                activities.remove(activity)
                activities.add(activity)
            }
        }

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) {

            // Started minus stopped, floored at zero. For example, two starts and one stop leave
            // 1, and a stop with no matching start keeps the count at 0 instead of going negative.
            foregroundActivities.updateAndGet { if (it > 0) it - 1 else 0 }
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) {

            synchronized(activities) { activities.remove(activity) }
        }
    }

    override fun attachBaseContext(base: Context) {

        super.attachBaseContext(base)

        // Set here already because content providers are created after attachBaseContext but
        // before onCreate, so takeContext also works for them.
        instance = this
    }

    override fun onCreate() {

        super<Application>.onCreate()

        instance = this

        // Violations on threads and in the VM are only logged, so none of them stops the app.
        if (!isStrictModeDisabled) {

            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build())
        }

        registerActivityLifecycleCallbacks(tracker)

        // As FirebaseInitProvider does on a device, from the google-services resources.
        FirebaseApp.initializeApp(this)

        // Runs last, so the subclass's setup finds the instance, the tracker and Firebase already
        // in place.
        onDoCreate()
    }

    /**
     * The class of the activity resumed last and not yet destroyed.
     */
    fun getTopActivity(): Class<out Activity>? = synchronized(activities) {

        activities.lastOrNull()?.javaClass
    }

    /**
     * Keeps the token together with the environment it came in for.
     */
    open fun onFcmToken(token: String) {

        val environment = try {

            // The first manager of the flattened groups supplies the environment. No managers, or
            // a null environment, give an empty string, and a throwing populateManagers is logged
            // and also gives an empty string.
            populateManagers().flatten().firstOrNull()?.environment ?: ""

        } catch (t: Throwable) {

            Console.warning(t)
            ""
        }

        FirebaseConfigurationManager.save(token, environment)
    }

    override fun onStop(owner: LifecycleOwner) {

        Executor.MAIN.execute {

            populateManagers().flatten().forEach {

                try {

                    // Notify is off, so each manager stores without notifying its listeners. The
                    // catch around each call lets the remaining managers still store when one of
                    // them throws.
                    it.apply("BaseApplication.onStop", false)

                } catch (t: Throwable) {

                    Console.error(t)
                }
            }
        }
    }
}
