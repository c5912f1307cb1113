/*
 * Keyed read whose result type T is chosen at each call site.
 */
package com.dalrovia.commons.direction;

public interface Pull<K> {

    <T> T pull(K key);
}
