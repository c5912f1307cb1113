/*
 * Logs each delivery, unwraps a MessageNotification from the Const.BROADCAST_PAYLOAD extra and
 * hands it to the Callbacks listener fixed at construction.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.sip.data.MessageNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

import org.parceler.Parcels;

public class MessageBroadcastReceiver extends BroadcastReceiver {

    private final Callbacks listener;

    public MessageBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Console.log("onReceive()");

        // The value goes to the listener without a null check, so listeners must handle what a
        // missing extra yields.
        final MessageNotification notification = Parcels.unwrap(
                intent.getParcelableExtra(Const.BROADCAST_PAYLOAD));

        listener.onMessageArrived(notification);
    }

    public interface Callbacks {

        void onMessageArrived(MessageNotification notification);
    }
}
