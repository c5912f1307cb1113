/*
 * Writes a value of any type under a key, returning a boolean.
 */
package com.dalrovia.commons.direction;

public interface Push<K> {

    <T> boolean push(K key, T value);
}
