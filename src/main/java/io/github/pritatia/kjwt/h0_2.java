/*
 * Empty interface with no methods; k0_2 in this package extends it.
 */
package io.github.pritatia.kjwt;

public interface h0_2
{
}
