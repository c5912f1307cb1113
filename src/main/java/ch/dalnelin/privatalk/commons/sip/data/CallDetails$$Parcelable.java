/*
 * Wraps a CallDetails so it can pass through Android Parcels via Parceler. Identity tracking means
 * an instance seen earlier in the same pass is written as a bare identity. writeToParcel and
 * CREATOR each start a fresh IdentityCollection and delegate to the static write and read methods.
 * Those two methods must keep the same field order.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

/**
 * Parceler wrapper whose format is an identity int followed by notificationText and the SIP list,
 * separate from the CallDetails hand-written format.
 */
public class CallDetails$$Parcelable implements Parcelable, ParcelWrapper<CallDetails> {

    private CallDetails callDetails;

    public CallDetails$$Parcelable(CallDetails wrapped) {
        callDetails = wrapped;
    }

    public static final Creator<CallDetails$$Parcelable> CREATOR = new Creator<CallDetails$$Parcelable>() {
        @Override
        public CallDetails$$Parcelable createFromParcel(Parcel source) {
            return new CallDetails$$Parcelable(read(source, new IdentityCollection()));
        }

        @Override
        public CallDetails$$Parcelable[] newArray(int size) {
            return new CallDetails$$Parcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        write(callDetails, parcel, i, new IdentityCollection());
    }

    public static CallDetails read(Parcel parcel, IdentityCollection identityMap) {
        // The first int is either a known identity, meaning the instance was already read in this
        // pass, or a new one whose fields follow.
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            // Returns the instance already built, so shared references survive the round trip.
            return (CallDetails) identityMap.get(identity);
        }
        CallDetails details;
        // Reserve a slot first so a self-referencing instance is detected as a loop
        int reservation = identityMap.reserve();
        details = new CallDetails();
        identityMap.put(reservation, details);
        // Field order must match write: notificationText, then the string list. A null list
        // written by writeStringList reads back as null.
        details.setNotificationText(parcel.readString());
        details.setOtherPartySIP(parcel.createStringArrayList());
        // Also stored under the identity read from the parcel, so later back-references in this
        // pass resolve to this object.
        identityMap.put(identity, details);
        return details;
    }

    public static void write(CallDetails details, Parcel parcel, int i, IdentityCollection identityMap) {
        // getKey returns -1 for an instance not yet written in this pass; any other value means
        // only the identity is emitted.
        int identity = identityMap.getKey(details);
        if (identity != -1) {
            parcel.writeInt(identity);
            return;
        }
        identity = identityMap.put(details);
        parcel.writeInt(identity);
        parcel.writeString(details.getNotificationText());
        parcel.writeStringList(details.getOtherPartySIPs());
    }

    @Override
    public CallDetails getParcel() {
        return callDetails;
    }
}
