/*
 * Shutdown operation with no arguments and a boolean result.
 */
package com.dalrovia.commons.lifecycle.shutdown;

public interface ShutdownSynchronized {

    boolean shutdown();
}
