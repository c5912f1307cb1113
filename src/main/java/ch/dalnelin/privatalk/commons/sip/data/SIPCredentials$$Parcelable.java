/*
 * Lets a SIPCredentials cross Android Parcel boundaries by wrapping it; CREATOR and writeToParcel
 * delegate to the static read and write, each with a fresh IdentityCollection. That collection
 * maps integer ids to instances handled in one parcel operation, so an instance met twice is
 * written once and then referenced by id.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel implementation for {@link ch.dalnelin.privatalk.commons.sip.data.SIPCredentials}
 */
public class SIPCredentials$$Parcelable
    implements Parcelable, ParcelWrapper<SIPCredentials>
{

  private SIPCredentials credentials;

  public SIPCredentials$$Parcelable(SIPCredentials credentials) {
    this.credentials = credentials;
  }

  @Override
  public SIPCredentials getParcel() {
    return credentials;
  }

  public static final Parcelable.Creator<SIPCredentials$$Parcelable> CREATOR = new Parcelable.Creator<SIPCredentials$$Parcelable>() {


    @Override
    public SIPCredentials$$Parcelable createFromParcel(Parcel parcel) {
      return new SIPCredentials$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public SIPCredentials$$Parcelable[] newArray(int size) {
      return new SIPCredentials$$Parcelable[size];
    }
  };

  /**
   * A known, completed id returns the same instance; a reserved one means that instance is still
   * being built further up, so reading stops with an exception.
   */
  public static SIPCredentials read(Parcel parcel, IdentityCollection identityMap) {
    int id = parcel.readInt();
    if (identityMap.containsKey(id)) {
      if (identityMap.isReserved(id)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      } else {
        return ((SIPCredentials) identityMap.get(id));
      }
    } else {
      int key = identityMap.reserve();
      SIPCredentials credentials = new SIPCredentials();
      identityMap.put(key, credentials);
      // Strings are read in the order write emits them, sipId then sipPassword; changing either
      // side alone shifts the fields.
      credentials.setSipId(parcel .readString());
      credentials.setSipPassword(parcel .readString());
      identityMap.put(id, credentials);
      return credentials;
    }
  }

  public static void write(SIPCredentials credentials, Parcel parcel, int flags, IdentityCollection identityMap) {
    int key = identityMap.getKey(credentials);
    // A key other than -1 means the instance was written earlier in this operation, so a repeat
    // write adds one int and no strings.
    if (key != -1) {
      parcel.writeInt(key);
    } else {
      parcel.writeInt(identityMap.put(credentials));
      parcel.writeString(credentials.getSipId());
      parcel.writeString(credentials.getSipPassword());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(credentials, parcel, flags, new IdentityCollection());
  }
}
