/*
 * Read-only holder that exposes one value of type T.
 */
package com.dalrovia.commons.stateful;

public interface State<T> {

    T getValue();
}
