/*
 * Sends a RemovedFromChatNotification through an Android Parcel as an identity int, the nullable
 * chat id, then text, sipRemovedUser and device id. The chat id uses a marker int of -1 for null,
 * or 1 followed by the long, while strings rely on Parcel's own null handling. writeToParcel and
 * the CREATOR each begin a fresh IdentityCollection. write and read must handle fields in the same
 * order, or every later value is misread.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class RemovedFromChatNotification$$Parcelable implements Parcelable, ParcelWrapper<RemovedFromChatNotification> {
    private RemovedFromChatNotification removedFromChatNotification$$0;

    public RemovedFromChatNotification$$Parcelable(RemovedFromChatNotification removedFromChatNotification$$2) {
        this.removedFromChatNotification$$0 = removedFromChatNotification$$2;
    }

    public RemovedFromChatNotification getParcel() {
        return this.removedFromChatNotification$$0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        write(this.removedFromChatNotification$$0, parcel, i, new IdentityCollection());
    }

    public static void write(RemovedFromChatNotification notification, Parcel parcel, int i, IdentityCollection identityMap) {
        // getKey gives -1 when the instance is new to this pass; otherwise only its identity goes
        // into the parcel.
        int identity = identityMap.getKey(notification);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(notification));
        // A chat id of 15 is written as int 1 and long 15; null is written as int -1 with no long.
        if (notification.getChatId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(notification.getChatId().longValue());
        }
        parcel.writeString(notification.getText());
        parcel.writeString(notification.getSipRemovedUser());
        parcel.writeString(notification.getDeviceId());
    }

    public static RemovedFromChatNotification read(Parcel parcel, IdentityCollection identityMap) {
        Long chatId;
        int readInt = parcel.readInt();
        if (identityMap.containsKey(readInt)) {
            // A reserved identity means the instance is still being read. Handing it back would
            // expose partial state, so reading stops with an exception.
            if (identityMap.isReserved(readInt)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (RemovedFromChatNotification) identityMap.get(readInt);
        }
        int reservedIdentity = identityMap.reserve();
        RemovedFromChatNotification removedFromChatNotification = new RemovedFromChatNotification();
        identityMap.put(reservedIdentity, removedFromChatNotification);
        // Any negative marker means null and no long follows; reading a long anyway would misalign
        // the three strings that come after it.
        if (parcel.readInt() < 0) {
            chatId = null;
        } else {
            chatId = Long.valueOf(parcel.readLong());
        }
        removedFromChatNotification.setChatId(chatId);
        removedFromChatNotification.setText(parcel.readString());
        removedFromChatNotification.setSipRemovedUser(parcel.readString());
        removedFromChatNotification.setDeviceId(parcel.readString());
        // The parcel's identity is bound only after all fields are set; the reserved slot taken
        // before them already holds the same instance.
        identityMap.put(readInt, removedFromChatNotification);
        return removedFromChatNotification;
    }

    public static final Creator<RemovedFromChatNotification$$Parcelable> CREATOR = new Creator<RemovedFromChatNotification$$Parcelable>() {
        public RemovedFromChatNotification$$Parcelable createFromParcel(Parcel parcel) {
            // Each parcel gets a fresh IdentityCollection, so nothing carries over between separate parcels.
            return new RemovedFromChatNotification$$Parcelable(RemovedFromChatNotification$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public RemovedFromChatNotification$$Parcelable[] newArray(int i) {
            return new RemovedFromChatNotification$$Parcelable[i];
        }
    };
}
