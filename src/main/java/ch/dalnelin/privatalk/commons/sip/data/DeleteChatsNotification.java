/*
 * Describes a request to delete chats, taken from a chat message: the sender's device id and a
 * list of chat ids parsed from one header. The public no-argument constructor and the setters let
 * the parcel reader restore both fields.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class DeleteChatsNotification {

    private List<Long> chatIds;
    private String deviceId;

    public DeleteChatsNotification() {

        deviceId = null;
        chatIds = null;
    }

    public DeleteChatsNotification(ChatMessage message) {

        deviceId = message.getCustomHeader("X-PT-DeviceId");

        // The header carries a comma-separated list of chat ids
        String chatIdsHeader = message.getCustomHeader("X-PT-DelChats");
        // For example, "12,34" splits to ["12","34"] and yields chatIds [12, 34].
        String[] chatIdStrings = chatIdsHeader.split(",");
        chatIds = new ArrayList<>(chatIdStrings.length);

        for (String n : chatIdStrings) {

            // There is no try block, so an entry that is not a plain number throws
            // NumberFormatException out of the constructor. This includes an empty header, which
            // splits to [""], and entries with spaces such as " 34".
            chatIds.add(Long.parseLong(n));
        }
    }

    public List<Long> getChatIds() {

        return chatIds;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public void setChatIds(List<Long> chatIds) {

        this.chatIds = chatIds;
    }

    public void setDeviceId(String deviceId) {

        this.deviceId = deviceId;
    }
}
