/*
 * Contract for objects whose debug flag can be read and switched.
 */
package com.dalrovia.commons;

public interface Debuggable {

    boolean isDebug();

    void setDebug(boolean debug);
}
