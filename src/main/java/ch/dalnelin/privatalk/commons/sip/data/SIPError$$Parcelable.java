/*
 * Wraps a SIPError for Android Parcel transport, storing its single SIPErrorCode by enum name.
 * CREATOR and writeToParcel each start a fresh IdentityCollection, so id sharing holds only within
 * one parcel operation.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parcel implementation for {@link ch.dalnelin.privatalk.commons.sip.data.SIPError}
 */
public class SIPError$$Parcelable
    implements Parcelable, ParcelWrapper<SIPError>
{

  private SIPError error;

  public SIPError$$Parcelable(SIPError error) {
    this.error = error;
  }

  @Override
  public SIPError getParcel() {
    return error;
  }

  public static final Parcelable.Creator<SIPError$$Parcelable> CREATOR = new Parcelable.Creator<SIPError$$Parcelable>() {


    @Override
    public SIPError$$Parcelable createFromParcel(Parcel parcel) {
      return new SIPError$$Parcelable(read(parcel, new IdentityCollection()));
    }

    @Override
    public SIPError$$Parcelable[] newArray(int size) {
      return new SIPError$$Parcelable[size];
    }
  };

  /**
   * Reading mirrors write: an id already complete returns the same object, a reserved one means a
   * construction loop and throws, otherwise a new SIPError is built.
   */
  public static SIPError read(Parcel parcel, IdentityCollection identityMap) {
    int id = parcel.readInt();
    if (identityMap.containsKey(id)) {
      if (identityMap.isReserved(id)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      } else {
        return ((SIPError) identityMap.get(id));
      }
    } else {
      int key = identityMap.reserve();
      SIPError error = new SIPError();
      identityMap.put(key, error);
      // A null name maps back to a null code, while a name that matches no SIPErrorCode constant
      // makes Enum.valueOf throw IllegalArgumentException.
      String codeName = parcel.readString();
      error.setCode(codeName != null ? Enum.valueOf(SIPErrorCode.class, codeName) : null);
      // Registered under the id read from the parcel so later references to that id resolve to
      // this instance.
      identityMap.put(id, error);
      return error;
    }
  }

  /**
   * The identity int is written, then the code by name for a new instance; read() consumes the
   * same, so both sides stay in step.
   */
  public static void write(SIPError error, Parcel parcel, int flags, IdentityCollection identityMap) {
    int key = identityMap.getKey(error);
    if (key != -1) {
      parcel.writeInt(key);
    } else {
      parcel.writeInt(identityMap.put(error));
      SIPErrorCode code = error.getCode();
      // A null code is written as a null string, which read turns back into null.
      parcel.writeString(code == null ? null : code.name());
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    write(error, parcel, flags, new IdentityCollection());
  }
}
