/*
 * Writes a ComposingNotification to an Android Parcel and reads it back for Parceler, keeping
 * instance identity within one pass. The layout is an identity int, then a chatId presence marker
 * with an optional long, then the active flag as an int, the sip string and the deviceId string.
 * read and write must keep exactly this order. writeToParcel and CREATOR each use a fresh
 * IdentityCollection, so identity sharing applies only within a single call.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ComposingNotification$$Parcelable implements Parcelable, ParcelWrapper<ComposingNotification> {

    private ComposingNotification composingNotification;

    public ComposingNotification$$Parcelable(ComposingNotification wrapped) {
        composingNotification = wrapped;
    }

    public static final Creator<ComposingNotification$$Parcelable> CREATOR = new Creator<ComposingNotification$$Parcelable>() {
        @Override
        public ComposingNotification$$Parcelable createFromParcel(Parcel source) {
            return new ComposingNotification$$Parcelable(read(source, new IdentityCollection()));
        }

        @Override
        public ComposingNotification$$Parcelable[] newArray(int size) {
            return new ComposingNotification$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        write(composingNotification, parcel, i, new IdentityCollection());
    }

    public static ComposingNotification read(Parcel parcel, IdentityCollection identityMap) {
        // An identity already in the map is a back-reference to an instance read earlier in this
        // pass; a reserved one means that instance is still being built.
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (ComposingNotification) identityMap.get(identity);
        }
        ComposingNotification notification;
        // Reserve a slot first so a self-referencing instance is detected as a loop
        int reservation = identityMap.reserve();
        notification = new ComposingNotification();
        identityMap.put(reservation, notification);
        // Any negative marker means null with no long following. For example, marker 1 followed by
        // 42 gives chatId 42, while marker -1 gives null.
        Long chatId = parcel.readInt() < 0
                ? null : Long.valueOf(parcel.readLong());
        notification.setChatId(chatId);
        // Only exactly 1 counts as active; any other int reads as false.
        boolean active = parcel.readInt() == 1;
        notification.setActive(active);
        String sip = parcel.readString();
        notification.setSip(sip);
        String deviceId = parcel.readString();
        notification.setDeviceId(deviceId);
        identityMap.put(identity, notification);
        return notification;
    }

    public static void write(ComposingNotification notification, Parcel parcel, int i, IdentityCollection identityMap) {
        int identity = identityMap.getKey(notification);
        // A previously written instance emits only its identity. Writing the same notification
        // twice into one map produces its fields once and a bare identity the second time.
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        identity = identityMap.put(notification);
        parcel.writeInt(identity);
        // A null chatId writes only -1; otherwise 1 is written followed by the long, and read
        // tells the two apart by sign.
        if (notification.getChatId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(notification.getChatId());
        }
        parcel.writeInt(notification.isActive() ? 1 : 0);
        parcel.writeString(notification.getSip());
        parcel.writeString(notification.getDeviceId());
    }

    @Override
    public ComposingNotification getParcel() {
        return composingNotification;
    }
}
