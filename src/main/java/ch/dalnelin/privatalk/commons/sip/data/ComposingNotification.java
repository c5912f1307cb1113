/*
 * Holds the sender username, device id, chat id and active flag taken from a SIP chat message. The
 * package-private no-argument constructor and the setters let Parceler rebuild it from a parcel.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class ComposingNotification {

    private String deviceId;

    private String sip;

    private Long chatId;

    private boolean active;

    ComposingNotification() {

        this.deviceId = null;
        this.sip = null;
        this.chatId = null;
        this.active = false;
    }

    public ComposingNotification(ChatMessage chatMessage) {

        super();

        this.deviceId = chatMessage.getCustomHeader("X-PT-DeviceId");
        this.sip = chatMessage.getFromAddress().getUsername();

        // A missing header passes null to Long.parseLong, which throws NumberFormatException just
        // as a non-numeric value does, so both cases leave chatId null.
        try {

            this.chatId = Long.parseLong(chatMessage.getCustomHeader("X-PT-ChatId"));

        } catch (NumberFormatException e) {

            this.chatId = null;
        }

        // Active only when the message body contains the literal active state element; any other
        // body reads as inactive.
        active = chatMessage.getText().contains("<state>active</state>");
    }

    public Long getChatId() {

        return chatId;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public String getSip() {

        return sip;
    }

    public boolean isActive() {

        return active;
    }

    public void setActive(boolean active) {

        this.active = active;
    }

    public void setChatId(Long chatId) {

        this.chatId = chatId;
    }

    public void setDeviceId(String deviceId) {

        this.deviceId = deviceId;
    }

    public void setSip(String sip) {

        this.sip = sip;
    }
}
