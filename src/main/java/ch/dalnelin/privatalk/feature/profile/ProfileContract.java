/*
 * Defines the MVP pair for the profile screen. The View exposes setters the presenter uses to fill
 * the fields, plus the entry points that start photo capture or a gallery pick. The Presenter,
 * typed on User, takes the finished bitmap and clears history.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.mvp.BaseView;

public interface ProfileContract {

    interface View extends BaseView {

        void acquireProfileImageFromCamera();

        void acquireProfileImageFromGallery();

        void setEmail(String email);

        void setProfileImage(String profileImage);

        void setName(String name);

        void setSurname(String surname);

        void setPTM(String ptm);

        /**
         * Receives the lifetime value together with the label to show for it.
         */
        void setMessageLifeTime(long messageTimeLife, String label);

        void setAutomaticDownloads(boolean value);

        void setPresence(PRESENCE presence);

        PreferenceManager getPreferenceManager();
    }

    interface Presenter extends ch.dalnelin.privatalk.commons.mvp.Presenter<User, View> {

        /**
         * ProfileActivity calls this after decoding, sampling and rotating the image; the bitmap
         * may be null.
         */
        void photoAcquired(Bitmap image);

        void clearAllHistory();
    }
}
