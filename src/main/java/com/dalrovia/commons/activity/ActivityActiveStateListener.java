/*
 * Listener told when a BaseActivity turns active or inactive, and when it is destroyed.
 */
package com.dalrovia.commons.activity;

public interface ActivityActiveStateListener {

    void onActivityStateChanged(BaseActivity activity, boolean isActive);

    void onDestruction(BaseActivity activity);
}
