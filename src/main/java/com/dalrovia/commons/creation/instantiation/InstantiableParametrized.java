/*
 * Builds a T from a parameter of type P.
 */
package com.dalrovia.commons.creation.instantiation;

public interface InstantiableParametrized<P, T> {

    T instantiate(P from);
}
