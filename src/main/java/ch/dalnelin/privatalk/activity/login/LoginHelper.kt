/*
 * Reads, writes and checks a username and password kept in the secrets map from SecretsManager
 * under Const.PT_USERNAME and Const.PT_PASSWORD. Each method fetches the secrets again, and
 * catches and records any Throwable. On failure it returns a default instead of throwing: empty
 * strings or false.
 */
package ch.dalnelin.privatalk.activity.login

import ch.dalnelin.privatalk.commons.util.Const
import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.security.management.Secrets
import com.dalrovia.commons.security.management.SecretsManager

class LoginHelper {

    fun credentials(): Pair<String, String> {

        // Empty strings stand for no store, no map, a missing key or a failure, so callers get
        // ("", "") rather than null.
        var username = ""
        var password = ""

        try {

            val credentials = SecretsManager.obtain().obtain()?.secrets

            credentials?.let {

                username = it[Const.PT_USERNAME] ?: ""
                password = it[Const.PT_PASSWORD] ?: ""
            }

        } catch (t: Throwable) {

            recordException(t)
        }

        return Pair(username, password)
    }

    fun save(credentials: Pair<String, String>): Boolean {

        try {

            val secrets = SecretsManager.obtain()
            val data = secrets.obtain() as Secrets?
            val map = data?.secrets

            // Only an existing map is filled; a null secrets object or map creates nothing and
            // save returns false.
            if (map != null) {

                with(map) {

                    this[Const.PT_USERNAME] = credentials.first
                    this[Const.PT_PASSWORD] = credentials.second
                }

                data.secrets = map

                // The Boolean from apply becomes the result of save.
                return secrets.apply("loginHelper.save", false)
            }

        } catch (t: Throwable) {

            recordException(t)
        }

        return false
    }

    fun check(): Boolean {

        try {

            val credentials = SecretsManager.obtain().obtain()?.secrets

            credentials?.let {

                // Only the presence of both keys is tested, so saved empty strings still count as
                // stored.
                return it.containsKey(Const.PT_USERNAME) && it.containsKey(Const.PT_PASSWORD)
            }

        } catch (t: Throwable) {

            recordException(t)
        }

        return false
    }
}
