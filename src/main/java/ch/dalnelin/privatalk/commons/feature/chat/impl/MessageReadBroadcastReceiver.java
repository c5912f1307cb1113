/*
 * Turns a broadcast intent into a MessageReadNotification and hands it to the Callbacks given at
 * construction. onReceive unwraps the Parceler-wrapped payload stored under the
 * Const.BROADCAST_PAYLOAD extra, logs the message id and read time (or an error when nothing came
 * out), and then forwards the result. The receiver does not register itself with any context.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.sip.data.MessageReadNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

import org.parceler.Parcels;

public class MessageReadBroadcastReceiver extends BroadcastReceiver {

    public interface Callbacks {

        void onMessageRead(MessageReadNotification notification);
    }

    private final Callbacks listener;

    public MessageReadBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        MessageReadNotification notification = Parcels.unwrap(
                intent.getParcelableExtra(Const.BROADCAST_PAYLOAD)
        );

        if (notification != null) {

            Console.log(
                    "Received broadcast for read message: %s -> %s",
                    notification.getMessageId() + " :: " + notification.getTimeRead(),
                    listener
            );

        } else {

            Console.error(
                    "Received broadcast for read message: null notification -> %s",
                    listener
            );
        }

        // This call follows both branches, so the listener is also called with a null notification
        // and must accept it.
        listener.onMessageRead(notification);
    }
}
