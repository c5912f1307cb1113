/*
 * Lists two SIP manager actions: registering and changing presence.
 */
package ch.dalnelin.privatalk.commons.sip.core.sip;

public enum SIPManagerAction {

    REGISTER,
    CHANGE_PRESENCE
}
