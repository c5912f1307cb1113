package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.b_2;
import org.parceler.o_2;

/**
 * Adapts RemovedFromChatNotification to Android's Parcel. After the leading int, the order is
 * chatId, text, sipRemovedUser, deviceId. write and read must keep it in step.
 */
public class RemovedFromChatNotification$$Parcelable implements Parcelable, o_2<RemovedFromChatNotification> {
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
        write(this.removedFromChatNotification$$0, parcel, i, new b_2());
    }

    /**
     * If the lookup gives anything but -1, only that int is written and the fields are skipped.
     */
    public static void write(RemovedFromChatNotification notification, Parcel parcel, int i, b_2 identityMap) {
        int identity = identityMap.c(notification);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.e(notification));
        // chatId is null when header parsing failed. It is written as a marker int, -1 for null,
        // or 1 followed by the long.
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

    /**
     * Must consume exactly what write produced. A negative marker yields a null chatId and
     * consumes no long.
     */
    public static RemovedFromChatNotification read(Parcel parcel, b_2 identityMap) {
        Long chatId;
        int readInt = parcel.readInt();
        if (identityMap.a(readInt)) {
            if (identityMap.d(readInt)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (RemovedFromChatNotification) identityMap.b(readInt);
        }
        int reservedIdentity = identityMap.g();
        RemovedFromChatNotification removedFromChatNotification = new RemovedFromChatNotification();
        // The empty instance is registered before its fields are read, and registered again under
        // the leading int afterwards.
        identityMap.f(reservedIdentity, removedFromChatNotification);
        if (parcel.readInt() < 0) {
            chatId = null;
        } else {
            chatId = Long.valueOf(parcel.readLong());
        }
        removedFromChatNotification.setChatId(chatId);
        removedFromChatNotification.setText(parcel.readString());
        removedFromChatNotification.setSipRemovedUser(parcel.readString());
        removedFromChatNotification.setDeviceId(parcel.readString());
        identityMap.f(readInt, removedFromChatNotification);
        return removedFromChatNotification;
    }

    public static final Creator<RemovedFromChatNotification$$Parcelable> CREATOR = new Creator<RemovedFromChatNotification$$Parcelable>() {
        public RemovedFromChatNotification$$Parcelable createFromParcel(Parcel parcel) {
            // Each parcel gets a fresh b_2, so nothing carries over between separate parcels.
            return new RemovedFromChatNotification$$Parcelable(RemovedFromChatNotification$$Parcelable.read(parcel, new b_2()));
        }

        public RemovedFromChatNotification$$Parcelable[] newArray(int i) {
            return new RemovedFromChatNotification$$Parcelable[i];
        }
    };
}
