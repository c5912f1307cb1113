/*
 * Field-less checked exception, identified solely by its class name.
 */
package ch.dalnelin.privatalk.commons.rest.exception;

public class OneOrMoreContactsBlocked extends Exception {
}
