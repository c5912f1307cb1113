/*
 * Moves a MessageReadNotification through an Android Parcel by accessing its protected fields
 * directly, which is possible because this wrapper sits in the same package. The layout is an
 * identity int followed by chat id, message id and read time. Each is a nullable Long encoded as a
 * marker int and, when present, a long. writeToParcel and the CREATOR each start their own
 * IdentityCollection and pass it to the static write and read, which let a repeated instance be
 * stored once and referred to by identity.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class MessageReadNotification$$Parcelable implements Parcelable, ParcelWrapper<MessageReadNotification> {
    private MessageReadNotification messageReadNotification$$0;

    public MessageReadNotification$$Parcelable(MessageReadNotification messageReadNotification$$2) {
        this.messageReadNotification$$0 = messageReadNotification$$2;
    }

    public MessageReadNotification getParcel() {
        return this.messageReadNotification$$0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        write(this.messageReadNotification$$0, parcel, i, new IdentityCollection());
    }

    public static void write(MessageReadNotification notification, Parcel parcel, int i, IdentityCollection identityMap) {
        // getKey returns -1 for an instance not yet seen in this pass; a seen instance is written
        // as its identity only.
        int identity = identityMap.getKey(notification);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(notification));
        // Null becomes marker -1 alone, and a chat id of 7 becomes 1 followed by long 7. The read
        // side tests for a negative marker, so any marker at or above zero means a long follows.
        if (notification.chatId == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(notification.chatId.longValue());
        }
        if (notification.messageId == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(notification.messageId.longValue());
        }
        // timeRead holds milliseconds since the epoch, so the long written here is the value
        // getTimeRead later turns back into a Date.
        if (notification.timeRead == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(notification.timeRead.longValue());
        }
    }

    public static MessageReadNotification read(Parcel parcel, IdentityCollection identityMap) {
        Long chatId;
        Long messageId;
        Long timeRead;
        int readInt = parcel.readInt();
        // A reserved identity belongs to an instance still being read, so reading stops with an
        // exception instead of returning a half-built object.
        if (identityMap.containsKey(readInt)) {
            if (identityMap.isReserved(readInt)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (MessageReadNotification) identityMap.get(readInt);
        }
        int reservedIdentity = identityMap.reserve();
        MessageReadNotification messageReadNotification = new MessageReadNotification();
        // The empty instance is registered under a reserved slot before the fields are read, and
        // under the parcel's identity only after all three are set.
        identityMap.put(reservedIdentity, messageReadNotification);
        if (parcel.readInt() < 0) {
            chatId = null;
        } else {
            chatId = Long.valueOf(parcel.readLong());
        }
        messageReadNotification.chatId = chatId;
        if (parcel.readInt() < 0) {
            messageId = null;
        } else {
            messageId = Long.valueOf(parcel.readLong());
        }
        messageReadNotification.messageId = messageId;
        if (parcel.readInt() < 0) {
            timeRead = null;
        } else {
            timeRead = Long.valueOf(parcel.readLong());
        }
        messageReadNotification.timeRead = timeRead;
        identityMap.put(readInt, messageReadNotification);
        return messageReadNotification;
    }

    public static final Creator<MessageReadNotification$$Parcelable> CREATOR = new Creator<MessageReadNotification$$Parcelable>() {
        public MessageReadNotification$$Parcelable createFromParcel(Parcel parcel) {
            // Each parcel gets a fresh IdentityCollection, so nothing carries over between separate parcels.
            return new MessageReadNotification$$Parcelable(MessageReadNotification$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public MessageReadNotification$$Parcelable[] newArray(int i) {
            return new MessageReadNotification$$Parcelable[i];
        }
    };
}
