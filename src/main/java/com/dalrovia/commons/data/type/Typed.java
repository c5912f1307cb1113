/*
 * Exposes the runtime Class object that stands for the type parameter T.
 */
package com.dalrovia.commons.data.type;

public interface Typed<T> {

    Class<T> getClazz();
}
