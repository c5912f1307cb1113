/*
 * Empty final class that declares no fields, constructors or methods.
 */
package io.github.pritatia.kjwt;

public final class b_2 {
}
