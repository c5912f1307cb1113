/*
 * A parameterless open action that returns its T directly.
 */
package com.dalrovia.commons.opening;

public interface OpenableWithResult<T> {

    T open();
}
