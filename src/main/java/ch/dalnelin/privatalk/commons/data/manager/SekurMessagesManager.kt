/*
 * Holds one app-wide SekurScheduledData store whose storage key starts with the cached user's
 * email, or default when no user is cached. Unlike the contacts and messages managers, it returns
 * false from getLazySaving. Reset pushes a fresh empty SekurScheduledData through apply with force
 * set, and the parent reset runs only after that push completes.
 */
package ch.dalnelin.privatalk.commons.data.manager

import android.annotation.SuppressLint

import ch.dalnelin.privatalk.commons.data.storage.SekurScheduledData
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl
import ch.dalnelin.privatalk.commons.util.TypingProtectionUtil

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.context.ContextualManager
import com.dalrovia.commons.creation.instantiation.SingleInstance
import com.dalrovia.commons.creation.instantiation.SingleInstantiated
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataPushResult
import com.dalrovia.commons.obtain.OnObtain

@SuppressLint("StaticFieldLeak")
class SekurMessagesManager private constructor() : ContextualManager<SekurScheduledData>(),
    SingleInstantiated {

    companion object : SingleInstance<SekurMessagesManager>() {

        override fun instantiate(vararg params: Any): SekurMessagesManager {

            return SekurMessagesManager()
        }
    }

    // Computed once, when the manager is created
    private val storageKey: String =
        "${getEnvironment()}.${BaseApplication.getVersion()}.${SekurMessagesManager::class.java.simpleName}"

    override fun getLazySaving(): Boolean {

        return false
    }

    override fun getInstantiateDataObject(): Boolean {

        return true
    }

    override fun getStorageKey(): String {

        return storageKey
    }

    override fun createDataObject(): SekurScheduledData {

        return SekurScheduledData()
    }

    /**
     * Because storageKey is built once at construction, the email read here fixes the key for the
     * whole life of this single instance.
     */
    override fun getEnvironment(): String {

        return UserCacheSingletonImpl.INSTANCE

            .get()
            ?.email
            ?: "default"
    }

    override fun reset(arg: String, callback: OnObtain<Boolean>) {

        // Logs the reset source together with whether the user is typing at that moment.
        Console.log("${getLogTag()} RESET CALLED - source: '${arg}' - typing: ${TypingProtectionUtil.isUserActivelyTyping()}")

        // Push an empty data object first, then reset the parent
        val emptyObject = SekurScheduledData()
        apply(
            data = emptyObject,
            who = "${getWho()}.reset",
            force = true,
            callback = object : OnObtain<DataPushResult> {

                // The push result is not inspected; any completion, even with null, goes on to the
                // parent reset.
                override fun onCompleted(result: DataPushResult?) {
                    resetParent(arg, callback)
                }

                // A failed push skips the parent reset and hands the error straight to the caller.
                override fun onFailure(error: Throwable) {
                    callback.onFailure(error)
                }
            }
        )
    }

    private fun resetParent(s: String, obtain: OnObtain<Boolean>) {

        super.reset(
            who = "${getWho()}.reset(from='$s')",
            callback = obtain
        )
    }

    override fun getLogTag(): String {

        return "SEKUR_DATA :: Scheduled manager :: ${hashCode()} ::"
    }
}
