/*
 * A parameterless open action that returns nothing.
 */
package com.dalrovia.commons.opening;

public interface Openable {

    void open();
}
