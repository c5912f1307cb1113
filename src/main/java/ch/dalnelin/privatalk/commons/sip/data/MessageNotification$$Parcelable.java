/*
 * Carries a MessageNotification through an Android Parcel as a flat sequence: an identity int,
 * then account id, read flag, chat id, orig, message id, to-sip, sip, text and device id. Each
 * nullable Long goes out as a marker int, followed by its long value only when present; strings
 * rely on Parcel's own null handling. writeToParcel and the CREATOR each start a fresh
 * IdentityCollection, so a repeated instance within one pass becomes a single identity reference.
 * read must consume values in exactly the order write produced them.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class MessageNotification$$Parcelable implements Parcelable, ParcelWrapper<MessageNotification> {
    private MessageNotification messageNotification$$0;

    public MessageNotification$$Parcelable(MessageNotification messageNotification$$2) {
        this.messageNotification$$0 = messageNotification$$2;
    }

    public MessageNotification getParcel() {
        return this.messageNotification$$0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        write(this.messageNotification$$0, parcel, i, new IdentityCollection());
    }

    public static void write(MessageNotification notification, Parcel parcel, int i, IdentityCollection identityMap) {
        // A result of -1 from getKey means the instance is new in this pass; any other value is
        // written alone as a back reference.
        int identity = identityMap.getKey(notification);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        parcel.writeInt(identityMap.put(notification));
        // Marker -1 stands for null and 1 for a value that follows. An account id of 42 writes int
        // 1 then long 42; a null account id writes only int -1.
        if (notification.getAccountId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(notification.getAccountId().longValue());
        }
        // The flag is stored as int 1 for true and 0 for false; read treats only 1 as true.
        parcel.writeInt(notification.isRead() ? 1 : 0);
        if (notification.getChatId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(notification.getChatId().longValue());
        }
        parcel.writeString(notification.getOrig());
        if (notification.getMessageId() == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            parcel.writeLong(notification.getMessageId().longValue());
        }
        parcel.writeString(notification.getToSip());
        parcel.writeString(notification.getSip());
        parcel.writeString(notification.getText());
        parcel.writeString(notification.getDeviceId());
    }

    public static MessageNotification read(Parcel parcel, IdentityCollection identityMap) {
        Long accountId;
        Long chatId;
        int readInt = parcel.readInt();
        // A reserved identity means the object is still being filled in, which would be an
        // instance loop, so reading aborts with an exception.
        if (identityMap.containsKey(readInt)) {
            if (identityMap.isReserved(readInt)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (MessageNotification) identityMap.get(readInt);
        }
        int reservedIdentity = identityMap.reserve();
        MessageNotification messageNotification = new MessageNotification();
        identityMap.put(reservedIdentity, messageNotification);
        // Any negative marker means null. Otherwise a long follows and must be consumed here to
        // keep every later read aligned.
        if (parcel.readInt() < 0) {
            accountId = null;
        } else {
            accountId = Long.valueOf(parcel.readLong());
        }
        messageNotification.setAccountId(accountId);
        boolean isRead = true;
        if (parcel.readInt() != 1) {
            isRead = false;
        }
        messageNotification.setRead(isRead);
        if (parcel.readInt() < 0) {
            chatId = null;
        } else {
            chatId = Long.valueOf(parcel.readLong());
        }
        messageNotification.setChatId(chatId);
        messageNotification.setOrig(parcel.readString());
        // The condition is evaluated first, so the marker is read before the long; a marker of -1
        // skips the long entirely.
        messageNotification.setMessageId(parcel.readInt() >= 0 ? Long.valueOf(parcel.readLong()) : null);
        messageNotification.setToSip(parcel.readString());
        messageNotification.setSip(parcel.readString());
        messageNotification.setText(parcel.readString());
        messageNotification.setDeviceId(parcel.readString());
        // Mapping the parcel's identity last means later back references in the same pass receive
        // this fully populated instance.
        identityMap.put(readInt, messageNotification);
        return messageNotification;
    }

    public static final Creator<MessageNotification$$Parcelable> CREATOR = new Creator<MessageNotification$$Parcelable>() {
        public MessageNotification$$Parcelable createFromParcel(Parcel parcel) {
            // Each parcel gets a fresh IdentityCollection, so nothing carries over between separate parcels.
            return new MessageNotification$$Parcelable(MessageNotification$$Parcelable.read(parcel, new IdentityCollection()));
        }

        public MessageNotification$$Parcelable[] newArray(int i) {
            return new MessageNotification$$Parcelable[i];
        }
    };
}
