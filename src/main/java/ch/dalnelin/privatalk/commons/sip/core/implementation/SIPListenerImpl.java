/*
 * Extends SIPListener's forwarding of messages and registration states with two more behaviours
 * for the Linphone core. Global-state changes are passed to an injected listener. Network
 * reachability changes are broadcast app-wide and then reset the shared UseSession counter to
 * zero. Each override calls the superclass first, so the base handling runs before the extra work.
 */
package ch.dalnelin.privatalk.commons.sip.core.implementation;

import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.session.UseSession;
import ch.dalnelin.privatalk.commons.sip.core.sip.SIPListener;
import ch.dalnelin.privatalk.commons.sip.handler.MessageHandler;
import ch.dalnelin.privatalk.commons.sip.handler.RegistrationStateHandler;
import ch.dalnelin.privatalk.commons.util.Const;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;

import org.linphone.core.Core;
import org.linphone.core.GlobalState;

public class SIPListenerImpl extends SIPListener {

    private final OnGlobalStateChangedListener onGlobalStateChangedListener;

    public SIPListenerImpl(
            OnGlobalStateChangedListener onGlobalStateChangedListener,
            RegistrationStateHandler registrationStateHandler,
            MessageHandler messageHandler) {

        super(registrationStateHandler, messageHandler);

        this.onGlobalStateChangedListener = onGlobalStateChangedListener;
    }

    private Context getContext() {

        return ContextProviderImpl.INSTANCE.getContext();
    }

    @Override
    public void onGlobalStateChanged(Core core, GlobalState state, String message) {

        super.onGlobalStateChanged(core, state, message);

        // Exceptions from the injected listener are caught here, logged and sent to Crashlytics,
        // so they do not propagate back into the Linphone core's callback dispatch.
        try {

            if (onGlobalStateChangedListener != null) {

                onGlobalStateChangedListener.onGlobalStateChanged(core, state, message);

            } else {

                Console.error("Global state changed listener is null");
            }
        } catch (Exception e) {

            Console.error(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onNetworkReachable(Core core, boolean reachable) {

        super.onNetworkReachable(core, reachable);

        // Receivers registered for this action get the reachability as a boolean extra under the
        // payload key, for example false when the network drops.
        Intent broadcastIntent = new Intent(Const.BROADCAST_CONNECTION_AVAILABILITY);
        broadcastIntent.putExtra(Const.BROADCAST_PAYLOAD, reachable);
        getContext().sendBroadcast(broadcastIntent);

        // The reset happens after the broadcast, on every reachability change, whether reachable
        // is true or false.
        UseSession.INSTANCE.getCURRENT().set(0);
    }
}
