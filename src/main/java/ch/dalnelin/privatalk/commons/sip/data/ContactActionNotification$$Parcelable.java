/*
 * Moves a ContactActionNotification through an Android Parcel for Parceler. An identity int comes
 * first, so an instance already seen in the same pass is written or read as a back-reference.
 * After it come a contactId presence marker with an optional long, the initiator, the action by
 * constant name, and the deviceId. read and write must keep this order. Each writeToParcel or
 * CREATOR call starts a new IdentityCollection.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ContactActionNotification$$Parcelable implements Parcelable, ParcelWrapper<ContactActionNotification> {

    private ContactActionNotification contactActionNotification;

    public ContactActionNotification$$Parcelable(ContactActionNotification wrapped) {
        contactActionNotification = wrapped;
    }

    public static final Parcelable.Creator<ContactActionNotification$$Parcelable> CREATOR = new Parcelable.Creator<ContactActionNotification$$Parcelable>() {
        @Override
        public ContactActionNotification$$Parcelable createFromParcel(Parcel source) {
            return new ContactActionNotification$$Parcelable(read(source, new IdentityCollection()));
        }

        @Override
        public ContactActionNotification$$Parcelable[] newArray(int size) {
            return new ContactActionNotification$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        write(contactActionNotification, parcel, i, new IdentityCollection());
    }

    public static ContactActionNotification read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        // A known identity is a back-reference to an instance from earlier in this pass; if its
        // slot is still reserved, that instance is mid-construction.
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (ContactActionNotification) identityMap.get(identity);
        }
        ContactActionNotification notification;
        // Reserve a slot first so a self-referencing instance is detected as a loop
        int reservation = identityMap.reserve();
        notification = new ContactActionNotification();
        identityMap.put(reservation, notification);
        // A negative marker means null, and no long follows.
        Long contactId = parcel.readInt() < 0
                ? null : Long.valueOf(parcel.readLong());
        notification.setContactId(contactId);
        String initiator = parcel.readString();
        notification.setInitiator(initiator);
        String actionName = parcel.readString();
        // The action travels as its constant name, and Enum.valueOf throws
        // IllegalArgumentException for a name that matches no current ContactAction constant. A
        // null name gives a null action, replacing the UNKNOWN default set by the no-argument
        // constructor.
        ContactAction action = actionName != null ? Enum.valueOf(ContactAction.class, actionName) : null;
        notification.setAction(action);
        String deviceId = parcel.readString();
        notification.setDeviceId(deviceId);
        // Registered under the parcel's identity too, so later back-references in this pass
        // resolve to this object.
        identityMap.put(identity, notification);
        return notification;
    }

    public static void write(ContactActionNotification notification, Parcel parcel, int i, IdentityCollection identityMap) {
        int identity = identityMap.getKey(notification);
        // -1 from getKey means the instance is not yet in this map; any other key writes only the
        // back-reference.
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        identity = identityMap.put(notification);
        parcel.writeInt(identity);
        // Writes -1 for null, otherwise 1 followed by the long; read relies on the sign of the
        // marker.
        if (notification.getContactId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(notification.getContactId());
        }
        parcel.writeString(notification.getInitiator());
        ContactAction action = notification.getAction();
        // A null action is written as a null string, which read maps back to a null action.
        parcel.writeString(action == null ? null : action.name());
        parcel.writeString(notification.getDeviceId());
    }

    @Override
    public ContactActionNotification getParcel() {
        return contactActionNotification;
    }
}
