/*
 * Contract for installing something and reporting, through a callback, whether it is installed.
 */
package com.dalrovia.access.installation;

public interface Installation {

    void install();

    void checkInstalled(InstallationCheckCallback callback);
}
