/*
 * Supplies the shared Connectivity instance, returning a new SekurConnectivity on every call.
 */
package ch.dalnelin.privatalk.commons;

import annotations.FieldKeep;

import com.dalrovia.commons.net.connectivity.Connectivity;

public final class ExtensionsKt {
    @FieldKeep
    public static final Connectivity connectivity() {

        return new SekurConnectivity();
    }
}
