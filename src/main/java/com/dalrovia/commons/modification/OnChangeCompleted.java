/*
 * Completion callback receiving the action label and whether it succeeded.
 */
package com.dalrovia.commons.modification;

public interface OnChangeCompleted {

    void onChange(String action, boolean success);
}
