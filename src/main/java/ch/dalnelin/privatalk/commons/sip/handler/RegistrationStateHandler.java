/*
 * Callback taking a Linphone RegistrationState on each handleRegistrationState call.
 */
package ch.dalnelin.privatalk.commons.sip.handler;

import org.linphone.core.RegistrationState;

public interface RegistrationStateHandler {
    void handleRegistrationState(RegistrationState state);
}
