/*
 * Declares a synchronous membership test: contains answers whether the given key is present.
 */
package com.dalrovia.commons.contain;

public interface Contain<K> {

    boolean contains(K key);
}
