/*
 * Carries a ContactResponseNotification across an Android Parcel as a flat record: an identity
 * int, the contact id as a long, the name, the accepted flag as an int, and the device id.
 * writeToParcel and the CREATOR each begin with a fresh IdentityCollection and delegate to the
 * static write and read, which can also share one collection with other parcel code. A repeated
 * instance is written as its id alone, and read maps that id back to the object already rebuilt.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ContactResponseNotification$$Parcelable
    implements Parcelable, ParcelWrapper<ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification>
{

  private ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification contactResponseNotification$$0;

  public static final Parcelable.Creator<ContactResponseNotification$$Parcelable> CREATOR = new Creator<ContactResponseNotification$$Parcelable>() {


    @Override
    public ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification$$Parcelable createFromParcel(Parcel parcel) {
      return new ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification$$Parcelable[] newArray(int size) {
      return new ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification$$Parcelable[size];
    }

  }
  ;

  public ContactResponseNotification$$Parcelable(ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification contactResponseNotification$$2) {
    contactResponseNotification$$0 = contactResponseNotification$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$3, int flags) {
    write(contactResponseNotification$$0, parcel$$3, flags, new IdentityCollection());
  }

  public static void write(ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification contactResponseNotification$$1, Parcel parcel$$3, int flags$$0, IdentityCollection identityMap$$0) {
    // getKey returns -1 for an instance not yet seen in this collection, which triggers a full
    // write.
    int identity$$0 = identityMap$$0 .getKey(contactResponseNotification$$1);
    if (identity$$0 != (-1)) {
      parcel$$3 .writeInt(identity$$0);
    } else {
      // The field order is contactId, contactName, accepted, deviceId, and read must consume the
      // same sequence. Parcel values carry no names, so swapping two writes would make read
      // misinterpret the bytes.
      parcel$$3 .writeInt(identityMap$$0 .put(contactResponseNotification$$1));
      parcel$$3 .writeLong(contactResponseNotification$$1 .getContactId());
      parcel$$3 .writeString(contactResponseNotification$$1 .getContactName());
      // The flag is stored as an int, with true as 1 and false as 0.
      parcel$$3 .writeInt((contactResponseNotification$$1 .isAccepted()? 1 : 0));
      parcel$$3 .writeString(contactResponseNotification$$1 .getDeviceId());
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification getParcel() {
    return contactResponseNotification$$0;
  }

  public static ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification read(Parcel parcel$$5, IdentityCollection identityMap$$1) {
    int id$$0 = parcel$$5 .readInt();
    if (identityMap$$1 .containsKey(id$$0)) {
      // A reserved id belongs to an object still being built in this same read, so the loop cannot
      // be resolved.
      if (identityMap$$1 .isReserved(id$$0)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification) identityMap$$1 .get(id$$0));
    }
    // The object is registered under a reserved id before any field is read, which is what lets
    // the loop check above detect self-reference.
    int id$$1 = identityMap$$1 .reserve();
    ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification contactResponseNotification$$4 = new ch.dalnelin.privatalk.commons.sip.data.ContactResponseNotification();
    identityMap$$1 .put(id$$1, contactResponseNotification$$4);
    contactResponseNotification$$4 .setContactId(((long) parcel$$5 .readLong()));
    contactResponseNotification$$4 .setContactName(((java.lang.String) parcel$$5 .readString()));
    // Only exactly 1 reads as true; 0 or any other value restores accepted as false.
    contactResponseNotification$$4 .setAccepted(((boolean) (parcel$$5 .readInt() == 1)));
    contactResponseNotification$$4 .setDeviceId(((java.lang.String) parcel$$5 .readString()));
    // The rebuilt object is also stored under the id from the parcel, so later references in the
    // same parcel return this instance.
    identityMap$$1 .put(id$$0, contactResponseNotification$$4);
    return contactResponseNotification$$4;
  }

}
