package ch.dalnelin.privatalk.commons.feature.profile;

import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;

import com.dalrovia.commons.obtain.OnObtain;

import io.reactivex.rxjava3.core.Single;

import java.io.File;
import java.util.List;

public interface AccountsRepository {

    /**
     * Push token calls report through a callback; the other operations return a Single.
     */
    void registerPushNotificationToken(String token, OnObtain<Boolean> callback);

    void deregisterPushNotificationToken(String token, OnObtain<Boolean> callback);

    Single<PRESENCE> updatePresence(PRESENCE presence);

    Single<UploadProfilePhotoResponseData> uploadProfilePhoto(File photo);

    Single<Void> resetProfilePhoto();

    Single<Void> updateMessageLifeTime(long lifeTime);

    Single<Void> updateEmail(String email);

    Single<Void> updateName(String name);

    Single<Void> updateSurname(String surname);

    Single<Void> clearAllHistory();

    /**
     * The result is a list, although AccountsSearchRequestData always sends a limit of "1".
     */
    Single<List<Account>> search(String query);
}
