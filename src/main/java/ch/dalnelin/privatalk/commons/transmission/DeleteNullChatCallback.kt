/*
 * Logs the result of deleting a scheduled entry that had no chat ID, prefixed by the tag: true
 * logs success, while false or a thrown error logs an error.
 */
package ch.dalnelin.privatalk.commons.transmission

import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain

class DeleteNullChatCallback(private val tag: String) : OnObtain<Boolean> {

    override fun onCompleted(data: Boolean) {

        if (data) {

            Console.log("$tag Deleted data with null chat ID")

        } else {

            Console.error("$tag ERROR: Failed to delete data with null chat ID")
        }
    }

    override fun onFailure(error: Throwable) {

        Console.error("$tag ERROR: ${error.message}")

        Console.error(error)
    }
}
