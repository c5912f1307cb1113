/*
 * Completes a logout request by logging the outcome, then resets the data managers through
 * LogoutReceiver, whether deleting the user succeeded or failed.
 */
package ch.dalnelin.privatalk

import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback

import com.dalrovia.commons.logging.Console

class LogoutCallback: ApiCallback {

    override fun <RES : Any?> onSuccess(body: RES?) {

        Console.info("User logged out")

        LogoutReceiver.resetManagers()
    }

    override fun onFailure(error: Throwable) {

        Console.error(error)

        LogoutReceiver.resetManagers()
    }
}
