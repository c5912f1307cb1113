/*
 * Terminate operation with no arguments and a boolean result.
 */
package com.dalrovia.commons.lifecycle.termination;

public interface TerminationSynchronized {

    boolean terminate();
}
