/*
 * Contract for account-level operations: push-token registration, presence, profile photo upload
 * and reset, profile field updates, history clearing and account search. Each Observable-returning
 * method describes work whose result, or completion for the Void ones, arrives through the stream.
 */
package ch.dalnelin.privatalk.commons.feature.profile;

import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;

import com.dalrovia.commons.obtain.OnObtain;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.List;

public interface AccountsRepository {

    /**
     * Push token calls report through a callback; the other operations return an Observable.
     */
    void registerPushNotificationToken(String token, OnObtain<Boolean> callback);

    void deregisterPushNotificationToken(String token, OnObtain<Boolean> callback);

    /**
     * Unlike the other updates, this one emits a PRESENCE value rather than Void.
     */
    Observable<PRESENCE> updatePresence(PRESENCE presence);

    Observable<UploadProfilePhotoResponseData> uploadProfilePhoto(File photo);

    Observable<Void> resetProfilePhoto();

    /**
     * The lifetime is a long here, while AccountUpdateRequestData carries it as text, so an
     * implementation must convert it; for example, 3600 becomes "3600".
     */
    Observable<Void> updateMessageLifeTime(long lifeTime);

    Observable<Void> updateEmail(String email);

    Observable<Void> updateName(String name);

    Observable<Void> updateSurname(String surname);

    Observable<Void> clearAllHistory();

    Observable<List<Account>> search(String query);
}
