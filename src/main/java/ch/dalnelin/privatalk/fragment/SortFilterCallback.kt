/*
 * Logs the end of sorting and forwards the sort flag to the wrapped callback. A failure is
 * recorded and reported as false, so the wrapped onFailure is never called from here.
 */
package ch.dalnelin.privatalk.fragment

import com.dalrovia.commons.extensions.recordException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.obtain.OnObtain

internal class SortFilterCallback(

    val sortingTag: String,
    val callback: OnObtain<Boolean>

) : OnObtain<Boolean> {

    override fun onCompleted(sorted: Boolean) {

        Console.log("$sortingTag END")

        callback.onCompleted(sorted)
    }

    override fun onFailure(error: Throwable) {

        error.recordException()

        callback.onCompleted(false)
    }
}
