/*
 * Checked exception that carries no message or cause of its own.
 */
package ch.dalnelin.privatalk.commons.feature.login.impl;

public class UserNotFoundException extends Exception {

    public UserNotFoundException() {
    }
}
