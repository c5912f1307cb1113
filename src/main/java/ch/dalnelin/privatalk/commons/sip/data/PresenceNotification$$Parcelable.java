/*
 * Lets a PresenceNotification pass through an Android Parcel as an identity int, the contact id as
 * a long, and the presence string. writeToParcel and the CREATOR each create a fresh
 * IdentityCollection for the static write and read, so identities link instances only within one
 * pass. write and read must keep the order contact id then presence, because the parcel holds no
 * field names.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class PresenceNotification$$Parcelable implements Parcelable, ParcelWrapper<PresenceNotification> {
    private PresenceNotification presenceNotification$$0;

    public PresenceNotification$$Parcelable(PresenceNotification presenceNotification$$2) {
        this.presenceNotification$$0 = presenceNotification$$2;
    }

    public PresenceNotification getParcel() {
        return this.presenceNotification$$0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        write(this.presenceNotification$$0, parcel, i, new IdentityCollection());
    }

    public static void write(PresenceNotification notification, Parcel parcel, int i, IdentityCollection identityMap) {
        // -1 marks an instance not yet written in this pass; a known one is written as its
        // identity alone and its fields are skipped.
        int identity = identityMap.getKey(notification);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(notification));
        parcel.writeLong(notification.getContactId());
        parcel.writeString(notification.getPresence());
    }

    public static PresenceNotification read(Parcel parcel, IdentityCollection identityMap) {
        int readInt = parcel.readInt();
        // A known identity returns the earlier instance. If that identity is only reserved, the
        // instance is still under construction and reading fails with an exception.
        if (identityMap.containsKey(readInt)) {
            if (identityMap.isReserved(readInt)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (PresenceNotification) identityMap.get(readInt);
        }
        int reservedIdentity = identityMap.reserve();
        PresenceNotification presenceNotification = new PresenceNotification();
        // Registering the empty object before reading fields reserves its slot; the parcel's
        // identity is bound to it only after contact id and presence are set.
        identityMap.put(reservedIdentity, presenceNotification);
        presenceNotification.setContactId(parcel.readLong());
        presenceNotification.setPresence(parcel.readString());
        identityMap.put(readInt, presenceNotification);
        return presenceNotification;
    }

    public static final Creator<PresenceNotification$$Parcelable> CREATOR = new Creator<PresenceNotification$$Parcelable>() {
        public PresenceNotification$$Parcelable createFromParcel(Parcel parcel) {
            // Each parcel gets a fresh IdentityCollection, so nothing carries over between separate parcels.
            return new PresenceNotification$$Parcelable(PresenceNotification$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public PresenceNotification$$Parcelable[] newArray(int i) {
            return new PresenceNotification$$Parcelable[i];
        }
    };
}
