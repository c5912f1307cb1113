/*
 * Tracks activity state listeners: checking whether one is registered, and adding or removing it.
 */
package com.dalrovia.commons.activity;

public interface ActivityActiveStateSubscription {

    boolean isRegistered(ActivityActiveStateListener listener);

    void register(ActivityActiveStateListener listener);

    void unregister(ActivityActiveStateListener listener);
}
