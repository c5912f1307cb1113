/*
 * Checked exception built only with both a message and a cause.
 */
package ch.dalnelin.privatalk.commons.sip.exception;

public class SIPInitializationException extends Exception {

    public SIPInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
