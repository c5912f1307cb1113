/*
 * Receives a broadcast, unwraps the Parceler-wrapped ComposingNotification stored under
 * Const.BROADCAST_PAYLOAD and passes it to the listener given at construction.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import ch.dalnelin.privatalk.commons.sip.data.ComposingNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import org.parceler.Parcels;

public class MessageComposingBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set once in the constructor; onReceive calls it on every broadcast, so a null listener would
     * throw there.
     */
    private final Callbacks listener;

    public interface Callbacks {

        void onMessageComposing(ComposingNotification messageComposing);
    }

    public MessageComposingBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Parcelable parcelableExtra = intent.getParcelableExtra(Const.BROADCAST_PAYLOAD);
        // The unwrapped value is forwarded without a null check, so the listener receives whatever
        // the broadcast carried.
        ComposingNotification messageComposing = Parcels.unwrap(parcelableExtra);
        listener.onMessageComposing(messageComposing);
    }
}
