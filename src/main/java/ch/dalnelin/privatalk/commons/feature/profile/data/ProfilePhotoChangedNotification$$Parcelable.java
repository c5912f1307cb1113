/*
 * Lets a ProfilePhotoChangedNotification travel through an Android Parcel. writeToParcel and
 * CREATOR delegate to the static write and read, which share one format: an identity key, followed
 * on first occurrence only by the img128, img256 and img512 strings in that order. The
 * IdentityCollection maps keys to instances, so an object met twice in one pass is sent once and
 * read back as the same instance.
 */
package ch.dalnelin.privatalk.commons.feature.profile.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

@SuppressWarnings("unchecked")
public class ProfilePhotoChangedNotification$$Parcelable implements Parcelable, ParcelWrapper<ProfilePhotoChangedNotification> {

    private ProfilePhotoChangedNotification profilePhotoChangedNotification$$0;

    public static final Creator<ProfilePhotoChangedNotification$$Parcelable> CREATOR
            = new Creator<ProfilePhotoChangedNotification$$Parcelable>() {

        @Override
        public ProfilePhotoChangedNotification$$Parcelable createFromParcel(final Parcel parcel) {
            // Each top-level read and write uses its own fresh IdentityCollection, so the
            // numbering starts anew on both sides.
            return new ProfilePhotoChangedNotification$$Parcelable(
                    ProfilePhotoChangedNotification$$Parcelable
                            .read(parcel, new IdentityCollection()));
        }

        @Override
        public ProfilePhotoChangedNotification$$Parcelable[] newArray(final int size) {
            return new ProfilePhotoChangedNotification$$Parcelable[size];
        }
    };

    public ProfilePhotoChangedNotification$$Parcelable(final ProfilePhotoChangedNotification
                                                               profilePhotoChangedNotification$$2) {
        this.profilePhotoChangedNotification$$0 = profilePhotoChangedNotification$$2;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        ProfilePhotoChangedNotification$$Parcelable
                .write(this.profilePhotoChangedNotification$$0, parcel, flags, new IdentityCollection());
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so the flag bitmask is 0.
        return 0;
    }

    @Override
    public ProfilePhotoChangedNotification getParcel() {
        return this.profilePhotoChangedNotification$$0;
    }

    /**
     * Must consume exactly what write produced, in the same order, or every later value in the
     * parcel is misread.
     */
    public static ProfilePhotoChangedNotification read(final Parcel parcel,
                                                       final IdentityCollection identityMap) {

        final int int$$0 = parcel.readInt();

        // A known key means this instance was already read in this pass, so the same object is
        // returned, because its fields were not written a second time.
        if (identityMap.containsKey(int$$0)) {

            if (identityMap.isReserved(int$$0)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild " +
                        "building Parcelable and deseralization cannot continue.  This error is most" +
                        " likely due to using @ParcelConstructor or @ParcelFactory.");
            }

            return (ProfilePhotoChangedNotification) identityMap.get(int$$0);
        }

        // The new object is registered under a reserved key before its fields are read, so the map
        // holds it while it is being built.
        final int int$$1 = identityMap.reserve();

        final ProfilePhotoChangedNotification profilePhotoChangedNotification$$1;
        profilePhotoChangedNotification$$1 = new ProfilePhotoChangedNotification();

        identityMap.put(int$$1, profilePhotoChangedNotification$$1);

        // Fields are filled through the setters, which is why the notification needs its public
        // no-arg constructor and setters.
        profilePhotoChangedNotification$$1.setImg128(parcel.readString());
        profilePhotoChangedNotification$$1.setImg256(parcel.readString());
        profilePhotoChangedNotification$$1.setImg512(parcel.readString());

        // Also stored under the key read from the parcel, so a later occurrence of that key in the
        // same parcel resolves to this instance.
        identityMap.put(int$$0, profilePhotoChangedNotification$$1);

        return profilePhotoChangedNotification$$1;
    }

    public static void write(final ProfilePhotoChangedNotification
                                     profilePhotoChangedNotification$$3, final Parcel parcel,
                             final int flags, final IdentityCollection identityMap) {

        // A result of -1 means this instance has not yet been written in the current pass.
        final int int$$2 = identityMap.getKey(profilePhotoChangedNotification$$3);

        if (int$$2 != -1) {
            parcel.writeInt(int$$2);
        } else {

            // put registers the instance and returns the key written ahead of the three strings;
            // read sees that key as new and builds the object.
            parcel.writeInt(identityMap.put(profilePhotoChangedNotification$$3));
            parcel.writeString(profilePhotoChangedNotification$$3.getImg128());
            parcel.writeString(profilePhotoChangedNotification$$3.getImg256());
            parcel.writeString(profilePhotoChangedNotification$$3.getImg512());
        }
    }
}
