/*
 * Clear operation taking a caller label and a flag for notifying.
 */
package com.dalrovia.commons.destruction.clear;

public interface ClearingFromAndNotify {

    void clear(String from, boolean notify);
}
