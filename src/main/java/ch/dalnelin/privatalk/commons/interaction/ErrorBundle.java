/*
 * Pairs an exception with a message string describing an error.
 */
package ch.dalnelin.privatalk.commons.interaction;

public interface ErrorBundle {

    Exception getException();

    String getErrorMessage();
}
