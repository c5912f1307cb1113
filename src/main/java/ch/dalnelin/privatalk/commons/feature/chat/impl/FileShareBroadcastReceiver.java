/*
 * Passes a file-share broadcast to the Callbacks listener fixed at construction, after unwrapping
 * a FileShareNotification from the Const.BROADCAST_PAYLOAD extra.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.sip.data.FileShareNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import org.parceler.Parcels;

public class FileShareBroadcastReceiver extends BroadcastReceiver {

    private final Callbacks listener;

    public FileShareBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The unwrapped value reaches the listener unchecked, so Callbacks implementations must
        // cope with whatever a missing payload yields.
        FileShareNotification notification =
                Parcels.unwrap(intent.getParcelableExtra(Const.BROADCAST_PAYLOAD));
        listener.onFileShareArrived(notification);
    }

    public interface Callbacks {
        void onFileShareArrived(FileShareNotification notification);
    }
}
