/*
 * Keeps one app-wide Contacts store, keyed by environment, app version and class name; getContacts
 * hands its callback to the inherited obtain. Reset first empties any loaded contacts and only
 * then runs the parent reset. Every failure on that path is recorded before it reaches the
 * caller's callback.
 */
package ch.dalnelin.privatalk.commons.data.manager

import android.annotation.SuppressLint

import ch.dalnelin.privatalk.commons.data.EnvironmentHelper
import ch.dalnelin.privatalk.commons.data.storage.entities.Contacts
import ch.dalnelin.privatalk.commons.util.Const

import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.context.ContextualManager
import com.dalrovia.commons.creation.instantiation.SingleInstance
import com.dalrovia.commons.creation.instantiation.SingleInstantiated
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.obtain.OnObtain
import com.dalrovia.commons.security.management.SecretsManager

@SuppressLint("StaticFieldLeak")
class ContactsManager private constructor() : ContextualManager<Contacts>(), SingleInstantiated {

    companion object : SingleInstance<ContactsManager>() {

        /**
         * Reads no parameters and builds a new manager on each call.
         */
        override fun instantiate(vararg params: Any): ContactsManager {

            return ContactsManager()
        }
    }

    // Computed once, when the manager is created
    private val storageKey: String =
        "${getEnvironment()}.${BaseApplication.getVersion()}.${ContactsManager::class.java.simpleName}"

    override fun getLazySaving(): Boolean {

        return true
    }

    override fun getInstantiateDataObject(): Boolean {

        return true
    }

    override fun getStorageKey(): String {

        return storageKey
    }

    override fun createDataObject(): Contacts {

        return Contacts()
    }

    fun getContacts(callback: OnObtain<Contacts>) {

        obtain(callback)
    }

    override fun getEnvironment(): String {

        return EnvironmentHelper.getEnvironment()
    }

    /**
     * Runs inside exec, whose failure branch records the error and forwards it. On success an
     * existing Contacts object is emptied with deleteAll(true), and the parent reset starts only
     * from deleteAll's completion lambda. A null object goes straight to the parent reset.
     */
    override fun reset(arg: String, callback: OnObtain<Boolean>) {

        exec(
            failure = { er ->

                er.recordException()
                callback.onFailure(er)
            },
            success = {

                try {

                    val contacts = obtain()

                    if (contacts != null) {

                        contacts.deleteAll(true) {

                            resetParent(arg, callback)
                        }

                    } else {

                        resetParent(arg, callback)
                    }

                } catch (th: Throwable) {

                    // A throw while reading or clearing contacts does not stop the reset: it is
                    // recorded and the parent reset is still tried. The caller gets onFailure only
                    // if that attempt also throws.
                    th.recordException()

                    try {
                        resetParent(arg, callback)
                    } catch (th: Throwable) {
                        th.recordException()
                        callback.onFailure(th)
                    }
                }
            }
        )
    }

    override fun getLogTag(): String {

        return "SEKUR_DATA :: ${ContactsManager::class.java.simpleName} manager " +
                ":: ${hashCode()} ::"
    }

    /**
     * Reads the username entry from the secrets held by SecretsManager. A null anywhere in the
     * chain gives null, and so does any throw, which is recorded first.
     */
    private fun getUsername(): String? {

        try {

            return SecretsManager
                .obtain()
                .obtain()
                ?.secrets
                ?.get(Const.PT_USERNAME)

        } catch (th: Throwable) {

            th.recordException()
        }

        return null
    }

    /**
     * Wraps the caller's callback so errors from the parent reset are recorded before being passed
     * on; the who string names the source given in s.
     */
    private fun resetParent(s: String, callback: OnObtain<Boolean>) {

        super.reset(
            who = "${getWho()}.reset(from='$s')",
            callback = object : OnObtain<Boolean> {

                override fun onCompleted(data: Boolean?) {

                    callback.onCompleted(data)
                }

                override fun onFailure(error: Throwable) {

                    error.recordException()
                    callback.onFailure(error)
                }
            })
    }
}
