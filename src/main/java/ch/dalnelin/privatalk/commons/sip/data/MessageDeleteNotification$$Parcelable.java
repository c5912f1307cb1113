/*
 * Carries a MessageDeleteNotification across an Android Parcel as an identity int followed by the
 * chat id and the message id. Each id is encoded as a flag int, plus the long when the id is not
 * null. writeToParcel and the CREATOR each create a fresh IdentityCollection and delegate to the
 * static write and read. A repeated instance is written as its id alone, and read returns the
 * object already rebuilt for that id.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class MessageDeleteNotification$$Parcelable
    implements Parcelable, ParcelWrapper<ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification>
{

  private ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification messageDeleteNotification$$0;

  public static final Parcelable.Creator<MessageDeleteNotification$$Parcelable> CREATOR = new Creator<MessageDeleteNotification$$Parcelable>() {


    @Override
    public ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification$$Parcelable createFromParcel(Parcel parcel) {
      return new ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification$$Parcelable[] newArray(int size) {
      return new ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification$$Parcelable[size];
    }

  }
  ;

  public MessageDeleteNotification$$Parcelable(ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification messageDeleteNotification$$2) {
    messageDeleteNotification$$0 = messageDeleteNotification$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$3, int flags) {
    write(messageDeleteNotification$$0, parcel$$3, flags, new IdentityCollection());
  }

  public static void write(ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification messageDeleteNotification$$1, Parcel parcel$$3, int flags$$0, IdentityCollection identityMap$$0) {
    // A value of -1 means the instance has not been written yet with this collection, which
    // selects the full record.
    int identity$$0 = identityMap$$0 .getKey(messageDeleteNotification$$1);
    if (identity$$0 != (-1)) {
      parcel$$3 .writeInt(identity$$0);
    } else {
      parcel$$3 .writeInt(identityMap$$0 .put(messageDeleteNotification$$1));
      // A null id is written as -1 only; a set id is written as 1 and then its long. For example,
      // chatId 7 with a null messageId gives 1, 7L, -1.
      if (messageDeleteNotification$$1 .getChatId() == null) {
        parcel$$3 .writeInt(-1);
      } else {
        parcel$$3 .writeInt(1);
        parcel$$3 .writeLong(messageDeleteNotification$$1 .getChatId());
      }
      if (messageDeleteNotification$$1 .getMessageId() == null) {
        parcel$$3 .writeInt(-1);
      } else {
        parcel$$3 .writeInt(1);
        parcel$$3 .writeLong(messageDeleteNotification$$1 .getMessageId());
      }
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification getParcel() {
    return messageDeleteNotification$$0;
  }

  public static ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification read(Parcel parcel$$5, IdentityCollection identityMap$$1) {
    int id$$0 = parcel$$5 .readInt();
    if (identityMap$$1 .containsKey(id$$0)) {
      if (identityMap$$1 .isReserved(id$$0)) {
        // A reserved id marks an object still under construction in this read, so the reference
        // cannot be completed.
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification) identityMap$$1 .get(id$$0));
    }
    // The object is reserved and registered before its ids are read, so a reference back to it is
    // detected rather than recursing.
    int id$$1 = identityMap$$1 .reserve();
    ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification messageDeleteNotification$$4 = new ch.dalnelin.privatalk.commons.sip.data.MessageDeleteNotification();
    identityMap$$1 .put(id$$1, messageDeleteNotification$$4);
    // Read order must match write: chatId first, then messageId. A negative flag gives null
    // without reading a long.
    messageDeleteNotification$$4 .setChatId(((java.lang.Long) (parcel$$5 .readInt() < 0 ? null : parcel$$5 .readLong())));
    messageDeleteNotification$$4 .setMessageId(((java.lang.Long) (parcel$$5 .readInt() < 0 ? null : parcel$$5 .readLong())));
    // The object is also filed under the parcel's id so later references in the same parcel
    // resolve to it.
    identityMap$$1 .put(id$$0, messageDeleteNotification$$4);
    return messageDeleteNotification$$4;
  }

}
