// Stand-in for the linphone SDK's Transports.
package org.linphone.core;

public final class Transports {

    private int udpPort = 5060;
    private int tcpPort = 5060;
    private int tlsPort = -1;

    public void setUdpPort(int port) {

        udpPort = port;
    }

    public void setTcpPort(int port) {

        tcpPort = port;
    }

    public void setTlsPort(int port) {

        tlsPort = port;
    }

    @Override
    public String toString() {

        return "udp=" + udpPort + " tcp=" + tcpPort + " tls=" + tlsPort;
    }
}
