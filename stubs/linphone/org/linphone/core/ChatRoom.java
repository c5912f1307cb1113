// Stand-in for the linphone SDK's ChatRoom: a conversation with one peer address.
package org.linphone.core;

public final class ChatRoom {

    public enum State {
    }

    private final Core core;
    private final Address peerAddress;

    ChatRoom(Core core, Address peerAddress) {

        this.core = core;
        this.peerAddress = peerAddress;
    }

    public ChatMessage createMessage(String message) {

        return new ChatMessage(core.localAddress(), peerAddress, message, true);
    }

    /**
     * Queued on the core; the next iterate() posts it to the relay.
     */
    public void sendChatMessage(ChatMessage message) {

        core.queue(message);
    }
}
