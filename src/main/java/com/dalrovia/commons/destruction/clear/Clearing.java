/*
 * Contract with one clear operation taking no arguments and returning nothing.
 */
package com.dalrovia.commons.destruction.clear;

public interface Clearing {

    void clear();
}
