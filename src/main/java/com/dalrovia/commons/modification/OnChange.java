/*
 * Change listener told at the start of an action and at the change, with an online flag.
 */
package com.dalrovia.commons.modification;

public interface OnChange {

    void onChangeStart(String action);

    boolean onChange(boolean isOnline, String action);
}
