/*
 * Contract for objects with a version number that can be read and raised.
 */
package com.dalrovia.commons.versioning;

public interface Versionable {

    long getVersion();

    long increaseVersion();
}
