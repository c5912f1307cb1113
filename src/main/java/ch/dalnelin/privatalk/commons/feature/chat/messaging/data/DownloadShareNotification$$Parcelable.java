/*
 * Carries a DownloadShareNotification through an Android Parcel for Parceler. writeToParcel passes
 * the held instance to the static write, and CREATOR rebuilds one with the static read. Both
 * methods share an IdentityCollection, so an instance seen twice in one pass is sent once and
 * afterwards referred to by its key. For each new instance the wire order is key, a messageId null
 * marker plus the long when present, then progress, and read consumes exactly that order.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelerRuntimeException;
import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;

public class DownloadShareNotification$$Parcelable implements Parcelable, ParcelWrapper<DownloadShareNotification> {
    private DownloadShareNotification downloadShareNotification;

    public static final Parcelable.Creator<DownloadShareNotification$$Parcelable> CREATOR
            = new Parcelable.Creator<DownloadShareNotification$$Parcelable>() {
        public DownloadShareNotification$$Parcelable createFromParcel(Parcel parcel) {
            return new DownloadShareNotification$$Parcelable(read(parcel, new IdentityCollection()));
        }

        public DownloadShareNotification$$Parcelable[] newArray(int size) {
            return new DownloadShareNotification$$Parcelable[size];
        }
    };

    public DownloadShareNotification$$Parcelable(DownloadShareNotification downloadShareNotification) {
        this.downloadShareNotification = downloadShareNotification;
    }

    @Override
    public DownloadShareNotification getParcel() {
        return downloadShareNotification;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each top-level write starts a new IdentityCollection, so keys refer back only within
        // this one parcel pass.
        write(downloadShareNotification, parcel, flags, new IdentityCollection());
    }

    public static void write(DownloadShareNotification downloadShareNotification, Parcel parcel, int flags, IdentityCollection identityMap) {
        int identity = identityMap.getKey(downloadShareNotification);
        // The instance was already written in this pass, so only its key goes out, and read
        // returns the cached instance for that key.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityMap.put(downloadShareNotification));
            if (downloadShareNotification.getMessageId() == null) {
                // A marker of -1 means a null messageId with no long after it, and 1 means a long
                // follows. For example, a notification with messageId 7 and progress 50 writes
                // key, 1, 7L, 50.
                parcel.writeInt(-1);
            } else {
                parcel.writeInt(1);
                parcel.writeLong(downloadShareNotification.getMessageId().longValue());
            }

            parcel.writeInt(downloadShareNotification.getProgress());
        }
    }

    public static DownloadShareNotification read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A reserved key belongs to an object that is still being built, so meeting it again
            // means a cycle that cannot be resolved.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            } else {
                return (DownloadShareNotification) identityMap.get(identity);
            }
        } else {
            int key = identityMap.reserve();
            DownloadShareNotification downloadShareNotification = new DownloadShareNotification();
            identityMap.put(key, downloadShareNotification);
            downloadShareNotification.setMessageId(parcel.readInt() < 0 ? null : parcel.readLong());
            downloadShareNotification.setProgress(parcel.readInt());
            identityMap.put(identity, downloadShareNotification);
            return downloadShareNotification;
        }
    }

    public int describeContents() {
        return 0;
    }
}
