/*
 * Represents a reply to a contact request taken from a chat message: whether it was accepted, the
 * sender's device id and a contact id, plus an optional contact name. The caller passes the
 * acceptance decision, and that choice picks which header the contact id is parsed from. The
 * no-argument constructor and the setters let the parcel reader rebuild an instance field by
 * field.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import androidx.annotation.NonNull;

import com.dalrovia.commons.logging.Console;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class ContactResponseNotification {

    private long contactId;
    private String deviceId;
    private String contactName;
    private boolean accepted;

    ContactResponseNotification() {

        deviceId = null;
        contactName = null;
    }

    public ContactResponseNotification(ChatMessage message, boolean accept) {

        String uncontactId;

        deviceId = message.getCustomHeader("X-PT-DeviceId");
        accepted = accept;

        // Accepting reads the id from X-PT-AddContact and declining reads it from
        // X-PT-DeclineContact. For example, accept=false with that header set to "17" yields
        // contactId 17 and accepted false.
        if (accept) {

            uncontactId = message.getCustomHeader("X-PT-AddContact");

        } else {

            uncontactId = message.getCustomHeader("X-PT-DeclineContact");
        }

        try {

            // A parse failure, including an absent header, is logged and leaves contactId at 0,
            // while deviceId and accepted stay as already set.
            contactId = Long.parseLong(uncontactId);
        } catch (NumberFormatException e) {

            Console.error(e);
        }
    }

    public long getContactId() {

        return contactId;
    }

    public String getContactName() {

        return contactName;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @NonNull
    @Override
    public String toString() {
        return "ContactResponseNotification{" +
                "contactId=" + contactId +
                ", deviceId='" + deviceId + '\'' +
                ", accepted=" + accepted +
                ", contactName='" + contactName + '\'' +
                '}';
    }
}
