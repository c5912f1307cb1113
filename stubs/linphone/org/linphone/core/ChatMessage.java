// Stand-in for the linphone SDK's ChatMessage: a SIP MESSAGE with its text and custom headers.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ChatMessage {

    private final Address fromAddress;
    private final Address toAddress;
    private final String text;
    /**
     * Fixed at creation; in the SDK a message turns read once its chat room is marked as read.
     */
    private final boolean read;

    final Map<String, String> headers = new LinkedHashMap<>();

    ChatMessage(Address fromAddress, Address toAddress, String text, boolean read) {

        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.text = text;
        this.read = read;
    }

    public void addCustomHeader(String name, String value) {

        headers.put(name, value);
    }

    public String getCustomHeader(String name) {

        return headers.get(name);
    }

    public String getText() {

        return text;
    }

    public Address getFromAddress() {

        return fromAddress;
    }

    public Address getToAddress() {

        return toAddress;
    }

    public boolean isRead() {

        return read;
    }

    @Override
    public String toString() {

        return fromAddress + " -> " + toAddress + " " + headers;
    }
}
