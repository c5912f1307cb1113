/*
 * Reacts to a SIP registration state change by logging it and storing it on the SIP manager shared
 * through SIPManagerProvider. It then broadcasts the state's string form under the registration
 * action, with the payload key.
 */
package ch.dalnelin.privatalk.sip.handler;

import android.content.Intent;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.sip.core.implementation.SIPManagerProvider;
import ch.dalnelin.privatalk.commons.sip.handler.RegistrationStateHandler;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.logging.Console;

import org.linphone.core.RegistrationState;

public class RegistrationStateHandlerImpl implements RegistrationStateHandler {

    @Override
    public void handleRegistrationState(RegistrationState state) {

        Console.debug("SIPMSG :: REGISTRATION: %s.", state.toString());

        // Stored before the broadcast, so a receiver that queries the manager sees the new state.
        SIPManagerProvider.INSTANCE.getSIPManager().setSipRegistrationState(state);

        Intent intent = new Intent();

        intent.setAction(Const.BROADCAST_REGISTRATION);
        intent.putExtra(Const.BROADCAST_PAYLOAD, state.toString());

        ContextProviderImpl.INSTANCE.getContext().sendBroadcast(intent);
    }
}
