/*
 * Exposes a size as a long value.
 */
package com.dalrovia.commons.measure;

public interface Size {

    long getSize();
}
