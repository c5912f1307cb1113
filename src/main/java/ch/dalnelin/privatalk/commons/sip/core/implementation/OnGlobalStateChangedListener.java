/*
 * Has the same parameters as the Linphone core's global-state callback, so SIPListenerImpl can
 * forward each call unchanged.
 */
package ch.dalnelin.privatalk.commons.sip.core.implementation;

import org.linphone.core.Core;
import org.linphone.core.GlobalState;

public interface OnGlobalStateChangedListener {

    void onGlobalStateChanged(Core core, GlobalState state, String message);
}
