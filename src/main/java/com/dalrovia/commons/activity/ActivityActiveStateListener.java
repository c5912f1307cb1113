package com.dalrovia.commons.activity;

public interface ActivityActiveStateListener {

    /**
     * onDestruction is a separate event from becoming inactive.
     */
    void onActivityStateChanged(StatefulActivity activity, boolean isActive);

    void onDestruction(StatefulActivity activity);
}
