/*
 * Handles the logout broadcast by wiping storage and asking the user repository to delete the
 * user, passing a new random UUID. Its LogoutCallback then calls resetManagers, which resets the
 * contacts, data and messages managers, every MessagesManager instance and the messaging
 * configuration, each with the same reason string.
 */
package ch.dalnelin.privatalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ch.dalnelin.privatalk.commons.data.manager.ContactsManager
import ch.dalnelin.privatalk.commons.data.manager.MessagesManager
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager
import ch.dalnelin.privatalk.commons.data.manager.SekurMessagesManager
import ch.dalnelin.privatalk.commons.feature.login.impl.UserRepositorySingletonImpl
import ch.dalnelin.privatalk.commons.util.Const

import com.dalrovia.commons.data.Storage
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.messaging.firebase.FirebaseConfigurationManager

import java.util.UUID

class LogoutReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        if (Const.ACTION_LOGOUT == intent.action) {

            // Storage is wiped before the deletion request starts, so it is cleared even when that
            // request later fails.
            Storage.deleteAll()
            UserRepositorySingletonImpl.INSTANCE.deleteUser(LogoutCallback(), UUID.randomUUID())
        }
    }

    companion object {

        fun resetManagers() {

            exec(failure = {

                recordException(it)

            }) {

                // A NullPointerException from any reset is dropped without being recorded, while
                // other throwables are recorded; either one skips the resets that follow it.
                // Failures escaping this block go to the exec failure lambda.
                try {

                    ContactsManager.obtain().reset("application.resetManagers")
                    SekurDataManager.obtain().reset("application.resetManagers")

                    MessagesManager.INSTANCES.forEach { entry ->

                        entry.value.reset("application.resetManagers")
                    }

                    // The map is cleared only after each instance has been reset, so it is left
                    // empty.
                    MessagesManager.INSTANCES.clear()

                    FirebaseConfigurationManager.reset("application.resetManagers")
                    SekurMessagesManager.obtain().reset("application.resetManagers")

                } catch (e: NullPointerException) {

                    // Ignored

                } catch (tr: Throwable) {

                    recordException(tr)
                }
            }
        }
    }
}
