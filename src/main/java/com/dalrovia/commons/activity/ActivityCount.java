/*
 * Exposes a single integer count of activities to its callers.
 */
package com.dalrovia.commons.activity;

public interface ActivityCount {

    int getActivityCount();
}
