/*
 * REGISTRATION is its only constant, stored in SIPError by name.
 */
package ch.dalnelin.privatalk.commons.sip.data;

public enum SIPErrorCode {
    REGISTRATION
}
