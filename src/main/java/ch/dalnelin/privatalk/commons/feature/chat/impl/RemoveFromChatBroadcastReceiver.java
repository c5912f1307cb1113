/*
 * Receives a broadcast and unwraps its RemovedFromChatNotification payload from the
 * Const.BROADCAST_PAYLOAD extra. It then passes that payload straight to the Callbacks given at
 * construction.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.sip.data.RemovedFromChatNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

import org.parceler.Parcels;

public class RemoveFromChatBroadcastReceiver extends BroadcastReceiver {

    public interface Callbacks {

        void onRemovedFromChat(RemovedFromChatNotification notification);
    }

    private final Callbacks listener;

    public RemoveFromChatBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Console.log("onReceive()");

        RemovedFromChatNotification notification = Parcels.unwrap(
                intent.getParcelableExtra(Const.BROADCAST_PAYLOAD)
        );

        // The unwrapped value goes to the listener as it is, so onRemovedFromChat must cope with
        // whatever unwrap returns, null included.
        listener.onRemovedFromChat(notification);
    }
}
