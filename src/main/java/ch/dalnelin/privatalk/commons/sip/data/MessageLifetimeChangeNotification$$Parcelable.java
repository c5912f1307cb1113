/*
 * Wraps a MessageLifetimeChangeNotification so it can travel in an Android Parcel, writing and
 * reading its account id, lifetime and sip in a fixed order. writeToParcel and the CREATOR each
 * start a fresh IdentityCollection and hand it to the static write and read methods, which record
 * every instance under an integer identity. A repeated instance is written as its identity alone,
 * and read returns the instance already built for that identity. write and read must keep the same
 * field order, since the parcel carries no field names.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class MessageLifetimeChangeNotification$$Parcelable implements Parcelable, ParcelWrapper<MessageLifetimeChangeNotification> {
    private MessageLifetimeChangeNotification messageLifetimeChangeNotification$$0;

    public MessageLifetimeChangeNotification$$Parcelable(MessageLifetimeChangeNotification messageLifetimeChangeNotification$$2) {
        this.messageLifetimeChangeNotification$$0 = messageLifetimeChangeNotification$$2;
    }

    public MessageLifetimeChangeNotification getParcel() {
        return this.messageLifetimeChangeNotification$$0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        write(this.messageLifetimeChangeNotification$$0, parcel, i, new IdentityCollection());
    }

    public static void write(MessageLifetimeChangeNotification notification, Parcel parcel, int i, IdentityCollection identityMap) {
        // getKey yields -1 when this instance has not been written yet in this pass; otherwise
        // only its identity is written and all fields are skipped.
        int identity = identityMap.getKey(notification);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        // put registers the instance and returns its new identity, which the reader later uses as
        // the key for this object.
        parcel.writeInt(identityMap.put(notification));
        parcel.writeLong(notification.getAccountId());
        parcel.writeInt(notification.getLifetime());
        parcel.writeString(notification.getSip());
    }

    public static MessageLifetimeChangeNotification read(Parcel parcel, IdentityCollection identityMap) {
        int readInt = parcel.readInt();
        // A known identity means this object was already read. A reserved one means it is still
        // being built, so returning it would hand back an unfinished object, and reading stops
        // with an exception instead.
        if (identityMap.containsKey(readInt)) {
            if (identityMap.isReserved(readInt)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (MessageLifetimeChangeNotification) identityMap.get(readInt);
        }
        // The slot is reserved and filled with the empty instance before the fields are read; the
        // identity taken from the parcel is mapped only once all three fields are set.
        int reservedIdentity = identityMap.reserve();
        MessageLifetimeChangeNotification messageLifetimeChangeNotification = new MessageLifetimeChangeNotification();
        identityMap.put(reservedIdentity, messageLifetimeChangeNotification);
        messageLifetimeChangeNotification.setAccountId(parcel.readLong());
        messageLifetimeChangeNotification.setLifetime(parcel.readInt());
        messageLifetimeChangeNotification.setSip(parcel.readString());
        identityMap.put(readInt, messageLifetimeChangeNotification);
        return messageLifetimeChangeNotification;
    }

    public static final Creator<MessageLifetimeChangeNotification$$Parcelable> CREATOR = new Creator<MessageLifetimeChangeNotification$$Parcelable>() {
        public MessageLifetimeChangeNotification$$Parcelable createFromParcel(Parcel parcel) {
            // Each parcel gets a fresh IdentityCollection, so nothing carries over between separate parcels.
            return new MessageLifetimeChangeNotification$$Parcelable(MessageLifetimeChangeNotification$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public MessageLifetimeChangeNotification$$Parcelable[] newArray(int i) {
            return new MessageLifetimeChangeNotification$$Parcelable[i];
        }
    };
}
