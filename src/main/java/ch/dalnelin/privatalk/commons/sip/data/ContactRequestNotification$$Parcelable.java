/*
 * Carries a ContactRequestNotification across an Android Parcel by writing it as a flat record and
 * reading it back: an identity int, then the contact name. writeToParcel and the CREATOR each
 * start a new IdentityCollection and pass it to the static write and read. Other parcel code can
 * call those two with a shared collection. The first time an instance is written it gets a fresh
 * id and its fields; a repeat writes only the id, and read then returns the instance already
 * rebuilt for that id. Read must take values in exactly the order write emits them.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class ContactRequestNotification$$Parcelable
    implements Parcelable, ParcelWrapper<ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification>
{

  /**
   * The wrapped notification: getParcel returns it and writeToParcel serialises it.
   */
  private ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification contactRequestNotification$$0;

  public static final Parcelable.Creator<ContactRequestNotification$$Parcelable> CREATOR = new Creator<ContactRequestNotification$$Parcelable>() {


    @Override
    public ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification$$Parcelable createFromParcel(Parcel parcel) {
      // Each top-level unparcel starts a fresh IdentityCollection, so repeated instances are only
      // recognised within one parcel.
      return new ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification$$Parcelable[] newArray(int size) {
      return new ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification$$Parcelable[size];
    }

  }
  ;

  public ContactRequestNotification$$Parcelable(ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification contactRequestNotification$$2) {
    contactRequestNotification$$0 = contactRequestNotification$$2;
  }

  @Override
  public void writeToParcel(Parcel parcel$$3, int flags) {
    write(contactRequestNotification$$0, parcel$$3, flags, new IdentityCollection());
  }

  public static void write(ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification contactRequestNotification$$1, Parcel parcel$$3, int flags$$0, IdentityCollection identityMap$$0) {
    // getKey yields -1 for an instance not yet in this collection, which selects the full-record
    // branch.
    int identity$$0 = identityMap$$0 .getKey(contactRequestNotification$$1);
    if (identity$$0 != (-1)) {
      parcel$$3 .writeInt(identity$$0);
    } else {
      // put registers the instance and returns its new id, which is written before the fields so
      // read can key the rebuilt object by it. Only the contact name follows, so read restores
      // nothing else.
      parcel$$3 .writeInt(identityMap$$0 .put(contactRequestNotification$$1));
      parcel$$3 .writeString(contactRequestNotification$$1 .getContactName());
    }
  }

  @Override
  public int describeContents() {
    return  0;
  }

  @Override
  public ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification getParcel() {
    return contactRequestNotification$$0;
  }

  public static ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification read(Parcel parcel$$5, IdentityCollection identityMap$$1) {
    int id$$0 = parcel$$5 .readInt();
    if (identityMap$$1 .containsKey(id$$0)) {
      // A reserved id means that object is still being built higher up in the same read, so
      // handing it back would give out a half-filled instance.
      if (identityMap$$1 .isReserved(id$$0)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification) identityMap$$1 .get(id$$0));
    }
    // The new object is registered under a reserved id before its fields are read, so a reference
    // back to it during construction is caught by the check above.
    int id$$1 = identityMap$$1 .reserve();
    ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification contactRequestNotification$$4 = new ch.dalnelin.privatalk.commons.sip.data.ContactRequestNotification();
    identityMap$$1 .put(id$$1, contactRequestNotification$$4);
    contactRequestNotification$$4 .setContactName(((java.lang.String) parcel$$5 .readString()));
    // The finished instance is also filed under the id read from the parcel, so later
    // back-references in the same parcel resolve to this object.
    identityMap$$1 .put(id$$0, contactRequestNotification$$4);
    return contactRequestNotification$$4;
  }

}
