/*
 * Marker subclass of IllegalStateException with no added fields or behavior.
 */
package ch.dalnelin.privatalk.commons.message;

@SuppressWarnings("unused")
public class AlreadySendingMessageException extends IllegalStateException {
}
