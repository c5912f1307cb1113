/*
 * Carries a FileShareNotification across an Android Parcel as an identity int followed by eight
 * fields in a fixed order. Nullable Long fields are written as a flag int, followed by the long
 * only when the value is present. writeToParcel and the CREATOR each start a fresh
 * IdentityCollection and delegate to the static write and read. A repeated instance is written as
 * its id only. Read must take the values in the same order write emits them: accountId,
 * fileShareJson, chatId, orig, messageId, toSip, sip, deviceId.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class FileShareNotification$$Parcelable
    implements Parcelable, ParcelWrapper<ch.dalnelin.privatalk.commons.sip.data.FileShareNotification>
{

  private ch.dalnelin.privatalk.commons.sip.data.FileShareNotification fileShareNotification$$0;

  public static final Parcelable.Creator<FileShareNotification$$Parcelable> CREATOR = new Creator<FileShareNotification$$Parcelable>() {


    @Override
    public ch.dalnelin.privatalk.commons.sip.data.FileShareNotification$$Parcelable createFromParcel(Parcel parcel) {
      return new ch.dalnelin.privatalk.commons.sip.data.FileShareNotification$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public ch.dalnelin.privatalk.commons.sip.data.FileShareNotification$$Parcelable[] newArray(int size) {
      return new ch.dalnelin.privatalk.commons.sip.data.FileShareNotification$$Parcelable[size];
    }

  }
  ;

  public FileShareNotification$$Parcelable(ch.dalnelin.privatalk.commons.sip.data.FileShareNotification fileShareNotification$$2) {
    fileShareNotification$$0 = fileShareNotification$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$3, int flags) {
    write(fileShareNotification$$0, parcel$$3, flags, new IdentityCollection());
  }

  public static void write(ch.dalnelin.privatalk.commons.sip.data.FileShareNotification fileShareNotification$$1, Parcel parcel$$3, int flags$$0, IdentityCollection identityMap$$0) {
    // getKey returns -1 for an instance not yet recorded in this collection.
    int identity$$0 = identityMap$$0 .getKey(fileShareNotification$$1);
    if (identity$$0 != (-1)) {
      parcel$$3 .writeInt(identity$$0);
    } else {
      parcel$$3 .writeInt(identityMap$$0 .put(fileShareNotification$$1));
      // A null Long is written as -1 alone; a present one is written as 1 followed by the value.
      // For example, accountId 42 becomes 1, 42L.
      if (fileShareNotification$$1 .getAccountId() == null) {
        parcel$$3 .writeInt(-1);
      } else {
        parcel$$3 .writeInt(1);
        parcel$$3 .writeLong(fileShareNotification$$1 .getAccountId());
      }
      // Strings go through writeString directly, with no separate null flag.
      parcel$$3 .writeString(fileShareNotification$$1 .getFileShareJson());
      if (fileShareNotification$$1 .getChatId() == null) {
        parcel$$3 .writeInt(-1);
      } else {
        parcel$$3 .writeInt(1);
        parcel$$3 .writeLong(fileShareNotification$$1 .getChatId());
      }
      // This order interleaves Longs and Strings, so adding or moving a field means changing write
      // and read together.
      parcel$$3 .writeString(fileShareNotification$$1 .getOrig());
      if (fileShareNotification$$1 .getMessageId() == null) {
        parcel$$3 .writeInt(-1);
      } else {
        parcel$$3 .writeInt(1);
        parcel$$3 .writeLong(fileShareNotification$$1 .getMessageId());
      }
      parcel$$3 .writeString(fileShareNotification$$1 .getToSip());
      parcel$$3 .writeString(fileShareNotification$$1 .getSip());
      parcel$$3 .writeString(fileShareNotification$$1 .getDeviceId());
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public ch.dalnelin.privatalk.commons.sip.data.FileShareNotification getParcel() {
    return fileShareNotification$$0;
  }

  public static ch.dalnelin.privatalk.commons.sip.data.FileShareNotification read(Parcel parcel$$5, IdentityCollection identityMap$$1) {
    int id$$0 = parcel$$5 .readInt();
    if (identityMap$$1 .containsKey(id$$0)) {
      if (identityMap$$1 .isReserved(id$$0)) {
        // A reserved id is one whose object is still being built in this same read, so the
        // reference cannot be resolved.
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((ch.dalnelin.privatalk.commons.sip.data.FileShareNotification) identityMap$$1 .get(id$$0));
    }
    // The object is registered before its fields are read, so a back-reference during construction
    // is caught above rather than recursing.
    int id$$1 = identityMap$$1 .reserve();
    ch.dalnelin.privatalk.commons.sip.data.FileShareNotification fileShareNotification$$4 = new ch.dalnelin.privatalk.commons.sip.data.FileShareNotification();
    identityMap$$1 .put(id$$1, fileShareNotification$$4);
    // A negative flag yields null without consuming a long, which mirrors the -1 that write emits
    // for a null value.
    fileShareNotification$$4 .setAccountId(((java.lang.Long) (parcel$$5 .readInt() < 0 ? null : parcel$$5 .readLong())));
    fileShareNotification$$4 .setFileShareJson(((java.lang.String) parcel$$5 .readString()));
    fileShareNotification$$4 .setChatId(((java.lang.Long) (parcel$$5 .readInt() < 0 ? null : parcel$$5 .readLong())));
    fileShareNotification$$4 .setOrig(((java.lang.String) parcel$$5 .readString()));
    fileShareNotification$$4 .setMessageId(((java.lang.Long) (parcel$$5 .readInt() < 0 ? null : parcel$$5 .readLong())));
    fileShareNotification$$4 .setToSip(((java.lang.String) parcel$$5 .readString()));
    fileShareNotification$$4 .setSip(((java.lang.String) parcel$$5 .readString()));
    fileShareNotification$$4 .setDeviceId(((java.lang.String) parcel$$5 .readString()));
    // The object is also stored under the parcel's own id so later references in this parcel
    // return the same instance.
    identityMap$$1 .put(id$$0, fileShareNotification$$4);
    return fileShareNotification$$4;
  }

}
