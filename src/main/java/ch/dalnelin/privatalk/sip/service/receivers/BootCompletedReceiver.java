/*
 * Handles any broadcast delivered to it by writing one log line; neither the intent nor its action
 * is read.
 */
package ch.dalnelin.privatalk.sip.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrovia.commons.logging.Console;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Console.log("Boot completed");
    }
}
