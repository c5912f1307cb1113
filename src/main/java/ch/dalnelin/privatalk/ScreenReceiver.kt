/*
 * Logs when the screen turns on or off and ignores other actions; SekurApplication registers it at
 * runtime for just these two actions.
 */
package ch.dalnelin.privatalk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dalrovia.commons.logging.Console

class ScreenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        if (Intent.ACTION_SCREEN_ON == intent.action) {

            Console.log("Screen is ON")

        } else if (Intent.ACTION_SCREEN_OFF == intent.action) {

            Console.log("Screen is OFF")
        }
    }
}
