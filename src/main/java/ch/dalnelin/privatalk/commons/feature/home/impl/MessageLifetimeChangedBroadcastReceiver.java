/*
 * Receives a broadcast whose payload is a Parceler-wrapped MessageLifetimeChangeNotification and
 * hands the lifetime it carries to the Callbacks listener supplied at construction.
 */
package ch.dalnelin.privatalk.commons.feature.home.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import ch.dalnelin.privatalk.commons.sip.data.MessageLifetimeChangeNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import org.parceler.Parcels;

public class MessageLifetimeChangedBroadcastReceiver extends BroadcastReceiver {

    public interface Callbacks {

        void onMessageLifetimeChanged(int lifetime);
    }

    private final Callbacks listener;

    public MessageLifetimeChangedBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Parcelable payload = intent.getParcelableExtra(Const.BROADCAST_PAYLOAD);
        MessageLifetimeChangeNotification data = Parcels.unwrap(payload);

        // If the unwrapped notification is null, the broadcast is dropped without calling the
        // listener.
        if (data == null) {

            return;
        }

        listener.onMessageLifetimeChanged(data.getLifetime());
    }
}
