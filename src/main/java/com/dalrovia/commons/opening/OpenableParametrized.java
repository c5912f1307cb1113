/*
 * An open action taking one parameter of type P and returning nothing.
 */
package com.dalrovia.commons.opening;

public interface OpenableParametrized<P> {

    void open(P parameter);
}
