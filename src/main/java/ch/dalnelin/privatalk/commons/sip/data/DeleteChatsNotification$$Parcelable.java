/*
 * Carries a DeleteChatsNotification across an Android Parcel as an identity int, the device id,
 * and the chat-id list. writeToParcel and the CREATOR each start a fresh IdentityCollection and
 * delegate to the static write and read. A repeated instance is written as its id alone. The list
 * is encoded as a length, where -1 means null, followed by a null flag and value for each element.
 * Read consumes exactly that sequence and returns an ArrayList, or null.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class DeleteChatsNotification$$Parcelable
    implements Parcelable, ParcelWrapper<ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification>
{

  private ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification deleteChatsNotification$$0;

  public static final Parcelable.Creator<DeleteChatsNotification$$Parcelable> CREATOR = new Creator<DeleteChatsNotification$$Parcelable>() {


    @Override
    public ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification$$Parcelable createFromParcel(Parcel parcel) {
      return new ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification$$Parcelable[] newArray(int size) {
      return new ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification$$Parcelable[size];
    }

  }
  ;

  public DeleteChatsNotification$$Parcelable(ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification deleteChatsNotification$$2) {
    deleteChatsNotification$$0 = deleteChatsNotification$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$3, int flags) {
    write(deleteChatsNotification$$0, parcel$$3, flags, new IdentityCollection());
  }

  public static void write(ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification deleteChatsNotification$$1, Parcel parcel$$3, int flags$$0, IdentityCollection identityMap$$0) {
    // A result of -1 means this instance has not been written yet with this collection.
    int identity$$0 = identityMap$$0 .getKey(deleteChatsNotification$$1);
    if (identity$$0 != (-1)) {
      parcel$$3 .writeInt(identity$$0);
    } else {
      parcel$$3 .writeInt(identityMap$$0 .put(deleteChatsNotification$$1));
      parcel$$3 .writeString(deleteChatsNotification$$1 .getDeviceId());
      // A null list is written as -1, distinct from an empty list, which is written as 0 with no
      // elements, so read can restore either one.
      if (deleteChatsNotification$$1 .getChatIds() == null) {
        parcel$$3 .writeInt(-1);
      } else {
        parcel$$3 .writeInt(deleteChatsNotification$$1 .getChatIds().size());
        for (java.lang.Long long$$0 : deleteChatsNotification$$1 .getChatIds()) {
          // Each element is a flag followed by an optional long. For example, [5, null] is written
          // as 2, then 1 and 5L, then -1.
          if (long$$0 == null) {
            parcel$$3 .writeInt(-1);
          } else {
            parcel$$3 .writeInt(1);
            parcel$$3 .writeLong(long$$0);
          }
        }
      }
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification getParcel() {
    return deleteChatsNotification$$0;
  }

  public static ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification read(Parcel parcel$$5, IdentityCollection identityMap$$1) {
    int id$$0 = parcel$$5 .readInt();
    if (identityMap$$1 .containsKey(id$$0)) {
      if (identityMap$$1 .isReserved(id$$0)) {
        // The id is reserved, which means its object is still mid-construction in this read, so
        // deserialisation cannot continue.
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification) identityMap$$1 .get(id$$0));
    }
    // The object is reserved and registered before its fields are read, so a back-reference during
    // construction hits the loop check above.
    int id$$1 = identityMap$$1 .reserve();
    ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification deleteChatsNotification$$4 = new ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification();
    identityMap$$1 .put(id$$1, deleteChatsNotification$$4);
    deleteChatsNotification$$4 .setDeviceId(((java.lang.String) parcel$$5 .readString()));
    // A negative count leaves the list null; otherwise elements are read until the list holds that
    // many. Each element reads a flag first and reads a long only when the flag is not negative.
    int int$$0 = parcel$$5 .readInt();
    java.util.ArrayList<java.lang.Long> arrayList$$0 = null;
    if (int$$0 >= 0) {
      arrayList$$0 = new java.util.ArrayList<java.lang.Long>(int$$0);
      for (int int$$1 = 0; arrayList$$0 .size() < int$$0; int$$1++) {
        arrayList$$0 .add((java.lang.Long) (parcel$$5 .readInt() < 0 ? null : parcel$$5 .readLong()));
      }
    }
    deleteChatsNotification$$4 .setChatIds(arrayList$$0);
    // The object is also filed under the parcel's id so later references in the same parcel
    // resolve to it.
    identityMap$$1 .put(id$$0, deleteChatsNotification$$4);
    return deleteChatsNotification$$4;
  }

}
