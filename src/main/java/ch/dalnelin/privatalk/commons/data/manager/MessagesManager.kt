/*
 * Keeps one Messages store per Long identifier, caching each instance in INSTANCES so repeated
 * instantiate calls with the same identifier return the same manager. A new manager is put in the
 * map, given the application context and registered for app lifecycle events before it is
 * returned. The DEBUG flag only switches on step-by-step logging. Each Messages object it creates
 * carries the manager's identifier, and reset delegates to the parent reset while logging each
 * outcome.
 */
package ch.dalnelin.privatalk.commons.data.manager

import android.annotation.SuppressLint

import ch.dalnelin.privatalk.commons.data.EnvironmentHelper
import ch.dalnelin.privatalk.commons.data.storage.entities.Messages

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.context.ContextualManager
import com.dalrovia.commons.creation.instantiation.MultiInstanceParametrized
import com.dalrovia.commons.destruction.reset.ResettableParametrized
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("StaticFieldLeak")
class MessagesManager private constructor(private val identifier: Long) : ContextualManager<Messages>(),
    ResettableParametrized<String> {

    companion object : MultiInstanceParametrized<MessagesManager>() {

        val DEBUG: AtomicBoolean = AtomicBoolean()

        val INSTANCES: ConcurrentHashMap<Long, MessagesManager> = ConcurrentHashMap()

        /**
         * Only the first parameter is read. An empty array throws IllegalArgumentException, and so
         * does a first value that is not a Long: passing 42 as an Int fails with a message naming
         * Int.
         */
        override fun instantiate(vararg params: Any): MessagesManager {

            val identifier = params.let {

                if (params.isEmpty()) {

                    val emptyError = "Identifier must be provided"

                    throw IllegalArgumentException(emptyError)
                }

                val data = params[0]

                if (data !is Long) {

                    val type = data::class.simpleName
                    val error = "Identifier must be a ${Long::class.simpleName}, not the '$type'"

                    throw IllegalArgumentException(error)
                }

                data
            }

            val debug = "Instantiate :: ${MessagesManager::class.java.simpleName} :: " +
                    "Identifier = '$identifier' ::"

            if (DEBUG.get()) {

                Console.log("$debug START")
            }

            // A cached manager is returned as is, skipping context injection and registration,
            // which ran when it was first made.
            INSTANCES[identifier]?.let { instance ->

                if (DEBUG.get()) {

                    Console.log("$debug END :: Existing instance obtained")
                }

                return instance
            }

            val contextAware = BaseApplication.takeContext()
            val instance = MessagesManager(identifier)

            INSTANCES[identifier] = instance

            if (DEBUG.get()) {

                Console.log("$debug Injecting context")
            }

            instance.injectContext(contextAware)

            val registration = "$debug Registering to app lifecycle events ::"

            if (DEBUG.get()) {

                Console.log("$registration START")
            }

            instance.register(contextAware)

            if (DEBUG.get()) {

                // isRegistered is queried only to feed this debug log line.
                val registered = instance.isRegistered(contextAware)

                Console.log("$registration END :: $registered")
            }

            // Unlike the other messages here, this one is written through Console.debug whether or
            // not DEBUG is set.
            Console.debug("$debug END :: Hash = '${instance.hashCode()}'")

            return instance
        }
    }

    // Computed once, when the manager is created
    private val storageKey: String =
        "${getEnvironment()}.${BaseApplication.getVersion()}.${MessagesManager::class.java.simpleName}"

    override fun getLazySaving(): Boolean {

        return true
    }

    override fun getInstantiateDataObject(): Boolean {

        return true
    }

    override fun getStorageKey(): String {

        return storageKey
    }

    /**
     * Returns whatever the parent currently holds through getData, which may be null; getMessages
     * instead goes through obtain and delivers via the callback.
     */
    val messages: Messages? get() {

        return getData()
    }

    /**
     * Ties each new Messages object to this manager's identifier.
     */
    override fun createDataObject(): Messages {

        return Messages(identifier = identifier)
    }

    fun getMessages(callback: OnObtain<Messages>) {

        obtain(callback = callback)
    }

    override fun getEnvironment() = EnvironmentHelper.getEnvironment()

    /**
     * Both failure paths reach the caller, each logged with the error message first. Asynchronous
     * failures arrive through the wrapper's onFailure, and a throw raised synchronously by
     * super.reset is caught and passed to onFailure too.
     */
    override fun reset(arg: String, callback: OnObtain<Boolean>) {

        val logTag = "${getLogTag()} :: Reset ::"

        Console.log("$logTag START")

        try {

            super.reset(
                who = "${getWho()}.reset(from='$arg')",
                callback = object : OnObtain<Boolean> {

                    override fun onCompleted(data: Boolean?) {

                        Console.log("$logTag Parent reset completed :: Success = $data")

                        callback.onCompleted(data)
                    }

                    override fun onFailure(error: Throwable) {

                        val msg = error.message

                        Console.error("$logTag Parent reset failed :: Error='$msg'")

                        callback.onFailure(error)
                    }
                })

        } catch (th: Throwable) {

            val msg = th.message

            Console.error("$logTag Reset failed :: Error='$msg'")
            callback.onFailure(th)
        }
    }

    /**
     * The identifier and hash code keep log lines from separate instances apart.
     */
    override fun getLogTag(): String {

        return "SEKUR_DATA :: ${MessagesManager::class.java.simpleName}" +
                ".${identifier} manager :: ${hashCode()} ::"
    }
}
