// Stand-in for the linphone SDK's Address: sip:user@host[:port][;transport=...] and sip:host.
package org.linphone.core;

public final class Address {

    private final String scheme;
    private final String username;
    private final String domain;
    private final int port;
    private TransportType transport;
    private String displayName;

    private Address(String scheme, String username, String domain, int port) {

        this.scheme = scheme;
        this.username = username;
        this.domain = domain;
        this.port = port;
    }

    static Address parse(String uri) {

        if (uri == null) {

            return null;
        }

        String text = uri.trim();
        int colon = text.indexOf(':');

        if (colon <= 0) {

            return null;
        }

        String scheme = text.substring(0, colon).toLowerCase();

        if (!scheme.equals("sip") && !scheme.equals("sips")) {

            return null;
        }

        String[] parts = text.substring(colon + 1).split(";");
        String hostPort = parts[0];
        String username = null;
        int at = hostPort.lastIndexOf('@');

        if (at >= 0) {

            username = hostPort.substring(0, at);
            hostPort = hostPort.substring(at + 1);

            if (username.isEmpty()) {

                return null;
            }
        }

        int port = -1;
        int portColon = hostPort.lastIndexOf(':');

        if (portColon >= 0) {

            try {

                port = Integer.parseInt(hostPort.substring(portColon + 1));

            } catch (NumberFormatException e) {

                return null;
            }

            hostPort = hostPort.substring(0, portColon);
        }

        if (hostPort.isEmpty()) {

            return null;
        }

        Address address = new Address(scheme, username, hostPort, port);

        // Only the transport parameter is kept and every other URI parameter is dropped, so
        // asStringUriOnly leaves them out, whereas the linphone SDK's Address keeps URI parameters
        // in that string.
        for (int i = 1; i < parts.length; i++) {

            String[] param = parts[i].split("=", 2);

            if (param.length == 2 && param[0].trim().equalsIgnoreCase("transport")) {

                for (TransportType type : TransportType.values()) {

                    if (type.name().equalsIgnoreCase(param[1].trim())) {

                        address.transport = type;
                    }
                }
            }
        }

        return address;
    }

    public String getUsername() {

        return username;
    }

    public void setTransport(TransportType transport) {

        this.transport = transport;
    }

    public void setDisplayName(String displayName) {

        this.displayName = displayName;
    }

    /**
     * "sip:user@host[:port]", without parameters: the form the relay keys its queues by.
     */
    String asUserHost() {

        return scheme + ":" + (username != null ? username + "@" : "") + domain
                + (port > 0 ? ":" + port : "");
    }

    public String asStringUriOnly() {

        return asUserHost()
                + (transport != null ? ";transport=" + transport.name().toLowerCase() : "");
    }

    @Override
    public String toString() {

        return (displayName != null && !displayName.isEmpty() ? "\"" + displayName + "\" " : "")
                + "<" + asStringUriOnly() + ">";
    }
}
