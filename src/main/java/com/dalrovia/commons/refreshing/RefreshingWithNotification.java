/*
 * Refresh call with a notify flag and a boolean result.
 */
package com.dalrovia.commons.refreshing;

public interface RefreshingWithNotification {

    boolean refresh(boolean notify);
}
