/*
 * Function-like supplier returning an R computed from one argument P.
 */
package com.dalrovia.commons.obtain;

public interface ObtainParametrized<R, P> {

    R obtain(P param);
}
