/*
 * Receives the boolean outcome of an installation check started with checkInstalled.
 */
package com.dalrovia.access.installation;

public interface InstallationCheckCallback {

    void onInstallationChecked(boolean installed);
}
