/*
 * Synchronous deletion of one item of type K, with a boolean result.
 */
package com.dalrovia.commons.destruction.delete;

public interface Deletion<K> {

    boolean delete(K what);
}
