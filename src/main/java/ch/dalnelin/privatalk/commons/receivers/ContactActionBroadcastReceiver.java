/*
 * Receives broadcasts that carry a Parceler-wrapped ContactActionNotification under the
 * BROADCAST_PAYLOAD extra. It unwraps the notification and hands it to the listener given at
 * construction.
 */
package ch.dalnelin.privatalk.commons.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import ch.dalnelin.privatalk.commons.sip.data.ContactActionNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

import org.parceler.Parcels;

public class ContactActionBroadcastReceiver extends BroadcastReceiver {

    private final Callbacks listener;

    public ContactActionBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Parcelable rp = intent.getParcelableExtra(Const.BROADCAST_PAYLOAD);

        ContactActionNotification notification = Parcels.unwrap(rp);

        // When getParcelableExtra finds no payload extra, it returns null. Null notifications are
        // logged and dropped, so onContactAction is only called with a non-null value.
        if (notification == null) {

            Console.warning("Received null contact action notification!?");

            return;
        }

        listener.onContactAction(notification);
    }

    public interface Callbacks {

        void onContactAction(ContactActionNotification notification);
    }
}
