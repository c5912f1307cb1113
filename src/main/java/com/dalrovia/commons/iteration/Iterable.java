/*
 * Has getIterator rather than iterator() and is not java.lang.Iterable, so it cannot drive a
 * for-each loop.
 */
package com.dalrovia.commons.iteration;

import java.util.Iterator;

public interface Iterable<T> {

    Iterator<T> getIterator();
}
