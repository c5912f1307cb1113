/*
 * Adds one item and returns a boolean.
 */
package com.dalrovia.commons.modification;

public interface Add<T> {

    boolean add(T data);
}
