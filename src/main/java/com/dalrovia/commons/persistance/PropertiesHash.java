/*
 * Exposes a single int value through propertiesHash.
 */
package com.dalrovia.commons.persistance;

public interface PropertiesHash {

    int propertiesHash();
}
