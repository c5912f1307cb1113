/*
 * A single no-argument close action that, unlike java.io.Closeable, declares no checked exception.
 */
package com.dalrovia.commons.opening;

public interface Closeable {

    void close();
}
