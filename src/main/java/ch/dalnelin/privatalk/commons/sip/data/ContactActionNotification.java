/*
 * Describes one contact change taken from a SIP chat message. It holds the action, the contact id
 * carried in that action's header, the sender's username as initiator, and the device id header.
 * The package-private no-argument constructor and the setters let Parceler rebuild it, starting
 * from action UNKNOWN and null fields.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import androidx.annotation.NonNull;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class ContactActionNotification {

    private ContactAction action;

    private Long contactId;

    private String initiator;

    private String deviceId;

    ContactActionNotification() {

        this.action = ContactAction.UNKNOWN;
        this.contactId = null;
        this.initiator = null;
        this.deviceId = null;
    }

    public ContactActionNotification(ChatMessage chatMessage) {

        super();

        // The action must be resolved first, because it decides which header holds the contact id.
        this.action = ContactAction.fromMessage(chatMessage);
        this.initiator = chatMessage.getFromAddress().getUsername();
        this.deviceId = chatMessage.getCustomHeader("X-PT-DeviceId");

        String contactIdHeader;

        // Each action reads the same header that fromMessage found present, so the value passed to
        // parseLong is non-null; UNKNOWN selects no header.
        switch (action) {

            case DELETED:

                contactIdHeader = "X-PT-DelContacts";
                break;

            case ADDED:

                contactIdHeader = "X-PT-AddContact";
                break;

            case BLOCKED:

                contactIdHeader = "X-PT-BlockContacts";
                break;

            case UNBLOCKED:

                contactIdHeader = "X-PT-UnblockContacts";
                break;

            default:

                contactIdHeader = null;
                break;
        }

        // A non-numeric header value throws NumberFormatException out of the constructor. For
        // example, X-PT-BlockContacts set to 42 gives BLOCKED with contactId 42, while UNKNOWN
        // leaves contactId null.
        this.contactId = contactIdHeader == null ? null : Long.parseLong(chatMessage.getCustomHeader(contactIdHeader));
    }

    public ContactAction getAction() {

        return action;
    }

    public Long getContactId() {

        return contactId;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public String getInitiator() {

        return initiator;
    }

    public void setAction(ContactAction action) {

        this.action = action;
    }

    public void setContactId(Long contactId) {

        this.contactId = contactId;
    }

    public void setDeviceId(String deviceId) {

        this.deviceId = deviceId;
    }

    public void setInitiator(String initiator) {

        this.initiator = initiator;
    }

    @NonNull
    @Override
    public String toString() {

        return "ContactActionNotification{" +
                "action=" + action +
                ", contactId=" + contactId +
                ", initiator='" + initiator + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
