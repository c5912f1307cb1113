/*
 * Receives broadcasts that carry a Parceler-wrapped PresenceNotification under the
 * BROADCAST_PAYLOAD extra. It unwraps the notification and passes it to the listener given at
 * construction.
 */
package ch.dalnelin.privatalk.commons.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import ch.dalnelin.privatalk.commons.sip.data.PresenceNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

import org.parceler.Parcels;

public class PresenceBroadcastReceiver extends BroadcastReceiver {

    private final Callbacks listener;

    public PresenceBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Parcelable rp = intent.getParcelableExtra(Const.BROADCAST_PAYLOAD);

        PresenceNotification notification = Parcels.unwrap(rp);

        // A missing payload extra makes getParcelableExtra return null. Such broadcasts are logged
        // and dropped, so onPresenceChanged only ever receives a non-null notification.
        if (notification == null) {

            Console.warning("Received null presence notification!?");

            return;
        }

        listener.onPresenceChanged(notification);
    }

    public interface Callbacks {

        void onPresenceChanged(PresenceNotification notification);
    }
}
