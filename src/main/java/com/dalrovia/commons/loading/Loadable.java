/*
 * Pairs a load call with an isLoaded query on the same object.
 */
package com.dalrovia.commons.loading;

public interface Loadable {

    boolean isLoaded();

    void load();
}
