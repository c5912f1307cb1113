// Stand-in for the linphone SDK's TransportType (only what the app uses).
package org.linphone.core;

public enum TransportType {

    Udp,
    Tcp,
    Tls
}
