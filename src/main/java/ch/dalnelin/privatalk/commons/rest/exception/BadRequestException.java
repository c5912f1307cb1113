/*
 * Marker checked exception carrying no message, cause or extra data.
 */
package ch.dalnelin.privatalk.commons.rest.exception;

public class BadRequestException extends Exception {
}
