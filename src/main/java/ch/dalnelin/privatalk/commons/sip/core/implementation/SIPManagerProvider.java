/*
 * Enum singleton that owns one SIPManager, created when the INSTANCE constant is initialised and
 * returned by every getSIPManager call.
 */
package ch.dalnelin.privatalk.commons.sip.core.implementation;

import ch.dalnelin.privatalk.commons.sip.core.sip.SIPManager;

public enum SIPManagerProvider implements SIPManagerProviding {

    INSTANCE {

        private final SIPManager sipManager = new SIPManager();

        @Override
        public SIPManager getSIPManager() {

            return sipManager;
        }
    };
}
