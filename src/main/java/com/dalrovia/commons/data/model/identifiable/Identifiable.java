/*
 * Gives access to an object's identifier as a boxed Long, so it may be null.
 */
package com.dalrovia.commons.data.model.identifiable;

public interface Identifiable {

    Long getId();
}
