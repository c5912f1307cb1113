/*
 * Connectivity subclass fixed to one host name, with the superclass flag passed as false.
 */
package ch.dalnelin.privatalk.commons;

import com.dalrovia.commons.net.connectivity.Connectivity;

public final class SekurConnectivity extends Connectivity {

    public SekurConnectivity() {

        super("www.connectivity-check.example", false);
    }
}
