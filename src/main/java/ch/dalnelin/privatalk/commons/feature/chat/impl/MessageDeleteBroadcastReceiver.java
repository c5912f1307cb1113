/*
 * Unwraps a MessageDeleteNotification from the Const.BROADCAST_PAYLOAD extra and passes it to the
 * Callbacks listener fixed at construction.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import org.parceler.Parcels;

public class MessageDeleteBroadcastReceiver extends BroadcastReceiver {

    private final Callbacks listener;

    public MessageDeleteBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Passed on without a null check; a missing extra reaches onMessageDeleted as whatever
        // Parcels.unwrap returns.
        final MessageDeleteNotification notification = Parcels.unwrap(
                intent.getParcelableExtra(Const.BROADCAST_PAYLOAD));

        listener.onMessageDeleted(notification);
    }

    public interface Callbacks {

        void onMessageDeleted(MessageDeleteNotification notification);
    }
}
