/*
 * Runs an SMS number query against the REST API for the cached user and reports either a
 * SMSNumberCheckResult or an exception through the OnObtain callback. The whole check runs as one
 * task on Executor.MAIN, using a blocking execute call, and each branch below ends in a single
 * callback call.
 */
package ch.dalnelin.privatalk.commons.feature.contact.sms

import android.content.Context

import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl
import ch.dalnelin.privatalk.commons.rest.RestApiImpl
import ch.dalnelin.privatalk.commons.util.Util

import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain

import java.io.IOException

class SMSNumberChecker(private val ctx: Context) {

    fun check(number: String, callback: OnObtain<SMSNumberCheckResult>) {

        Executor.MAIN.execute {

            val api = RestApiImpl.INSTANCE
            val user = UserCacheSingletonImpl.INSTANCE.get()

            // Without a cached user there is no SIP username for the query, so the check fails at
            // once with IllegalStateException.
            if (null == user) {

                callback.onFailure(IllegalStateException("Null user"))

                return@execute
            }

            val deviceId = Util.getDeviceId(ctx)
            val request = api.smsQuery(number, user.sipUsername, deviceId)
            // An IOException from the blocking call is passed to onFailure and ends the task.
            val response = try {

                request.execute()

            } catch (e: IOException) {

                callback.onFailure(e)

                return@execute
            }

            if (response.isSuccessful) {

                val bdy = response.body()

                if (null != bdy) {

                    // success is true only for status "1"; the raw status is kept so
                    // getStatusMessage can choose a text, e.g. "2" gives success false and the
                    // opted-out message.
                    val statusOk = statusSuccess(bdy.status)
                    Console.log("SMS number checked :: Status OK: $statusOk")

                    callback.onCompleted(
                        SMSNumberCheckResult(
                            success = statusOk,
                            status = bdy.status
                        )
                    )

                } else {

                    if (null == response.body()) {

                        callback.onFailure(IOException("Null body"))
                    }
                }

            } else {
                // A non-successful HTTP reply is reported as a generic failure, without its
                // response code.
                callback.onFailure(IOException("API failed"))
            }
        }
    }

    private fun statusSuccess(s: String?) = "1" == s
}
