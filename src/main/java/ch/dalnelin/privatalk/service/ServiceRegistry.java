/*
 * Declares a final class in the service package with no members.
 */
package ch.dalnelin.privatalk.service;

public final class ServiceRegistry {
}
