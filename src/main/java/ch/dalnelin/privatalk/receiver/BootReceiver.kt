/*
 * On any received broadcast it only logs a boot-completed line, and the intent's action is not
 * checked.
 */
package ch.dalnelin.privatalk.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalrovia.commons.logging.Console

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        Console.log(BootReceiver::class.java.simpleName + " :: Boot completed")
    }
}
