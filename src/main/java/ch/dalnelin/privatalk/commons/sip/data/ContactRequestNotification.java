/*
 * Holds an incoming contact request built from a chat message's custom headers: the sender's
 * device id and a numeric contact id, plus a contact name that is set separately through
 * setContactName. The package-private no-argument constructor and the name setter serve the parcel
 * reader, which restores only the name.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import androidx.annotation.NonNull;

import com.dalrovia.commons.logging.Console;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class ContactRequestNotification {

    private long contactId;
    private String deviceId;
    private String contactName;

    ContactRequestNotification() {

        deviceId = null;
        contactName = null;
    }

    public ContactRequestNotification(ChatMessage message) {

        // Assumed to be null when the header is absent; the field is only a plain copy of the
        // header value.
        deviceId = message.getCustomHeader("X-PT-DeviceId");

        String uncontactId = message.getCustomHeader("X_PT-AddContactRequest");

        try {

            // A missing or non-numeric header makes Long.parseLong throw NumberFormatException,
            // which is logged here and leaves contactId at 0 instead of failing construction.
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

    public void setContactName(String name) {
        contactName = name;
    }

    @NonNull
    @Override
    public String toString() {
        return "ContactRequestNotification{" +
                "contactId=" + contactId +
                ", deviceId='" + deviceId + '\'' +
                ", contactName='" + contactName + '\'' +
                '}';
    }
}
