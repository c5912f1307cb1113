/*
 * Reads the Const.BROADCAST_PAYLOAD string extra of each received intent, maps it to a
 * RegistrationState constant with valueOf and forwards that state to the listener fixed at
 * construction. A name that maps to no constant, including a missing extra, is logged and dropped,
 * so the listener sees only real states.
 */
package ch.dalnelin.privatalk.commons.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

import org.linphone.core.RegistrationState;

/**
 * Turns the state name of a registration broadcast back into the state and passes it to the
 * listener.
 */
public class RegistrationChangeBroadcastReceiver extends BroadcastReceiver {

    private final Callbacks listener;

    public RegistrationChangeBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String name = intent.getStringExtra(Const.BROADCAST_PAYLOAD);

        RegistrationState state;

        try {

            // valueOf needs the exact constant name: a null name throws NullPointerException and
            // an unknown or differently cased one throws IllegalArgumentException.
            state = RegistrationState.valueOf(name);

        } catch (IllegalArgumentException | NullPointerException e) {

            Console.warning("Received unknown registration state: %s", name);

            return;
        }

        listener.onRegistrationChanged(state);
    }

    public interface Callbacks {

        void onRegistrationChanged(RegistrationState state);
    }
}
