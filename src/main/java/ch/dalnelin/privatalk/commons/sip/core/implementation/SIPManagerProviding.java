/*
 * Gives callers a way to obtain a SIPManager; the SIPManagerProvider singleton implements it.
 */
package ch.dalnelin.privatalk.commons.sip.core.implementation;

import ch.dalnelin.privatalk.commons.sip.core.sip.SIPManager;

public interface SIPManagerProviding {

    SIPManager getSIPManager();
}
