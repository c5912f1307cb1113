/*
 * Synchronous supplier: obtain returns the value of type T directly.
 */
package com.dalrovia.commons.obtain;

public interface Obtain<T> {

    T obtain();
}
