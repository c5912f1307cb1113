/*
 * Lets a value report whether it is empty, or not.
 */
package com.dalrovia.commons.data;

public interface Empty {

    boolean isEmpty();

    boolean isNotEmpty();
}
