/*
 * Exposes one process-wide AccountsRepository as an enum constant that forwards every call to an
 * AccountsRepositoryImpl. That instance is built with new error managers, the shared user cache
 * and the shared REST client. Because it lives in the single constant, its push-token in-progress
 * flag and callback list are shared by all callers.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.feature.login.impl.UserCacheSingletonImpl;
import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;
import ch.dalnelin.privatalk.commons.rest.DefaultResponseErrorManager;
import ch.dalnelin.privatalk.commons.rest.RestApiImpl;

import com.dalrovia.commons.obtain.OnObtain;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.List;

public enum AccountsRepositorySingletonImpl implements AccountsRepository {

    /**
     * The constant's body holds the real repository; Java creates it once, when the enum class is
     * initialized, under the class-initialization lock.
     */
    INSTANCE {

        private final AccountsRepository accountsRepository = new AccountsRepositoryImpl(

                new AccountListErrorManager(), new DefaultResponseErrorManager(),
                new UploadProfilePhotoErrorManager(), UserCacheSingletonImpl.INSTANCE,
                RestApiImpl.INSTANCE);

        // Every method below forwards its arguments and return value unchanged, so exceptions such
        // as the empty-token or null-user IllegalArgumentException reach the caller directly.
        @Override
        public Observable<Void> clearAllHistory() {

            return accountsRepository.clearAllHistory();
        }

        @Override
        public void deregisterPushNotificationToken(String token, OnObtain<Boolean> callback)
                throws IllegalArgumentException {

            accountsRepository.deregisterPushNotificationToken(token, callback);
        }

        @Override
        public void registerPushNotificationToken(String token, OnObtain<Boolean> callback)
                throws IllegalArgumentException {

            accountsRepository.registerPushNotificationToken(token, callback);
        }

        @Override
        public Observable<Void> resetProfilePhoto() {

            return accountsRepository.resetProfilePhoto();
        }

        @Override
        public Observable<List<Account>> search(String searchString) {

            return accountsRepository.search(searchString);
        }

        @Override
        public Observable<Void> updateEmail(String email) {

            return accountsRepository.updateEmail(email);
        }

        @Override
        public Observable<Void> updateMessageLifeTime(long lifeTime) {

            return accountsRepository.updateMessageLifeTime(lifeTime);
        }

        @Override
        public Observable<Void> updateName(String name) {

            return accountsRepository.updateName(name);
        }

        @Override
        public Observable<PRESENCE> updatePresence(PRESENCE presence) throws IllegalArgumentException {

            return accountsRepository.updatePresence(presence);
        }

        @Override
        public Observable<Void> updateSurname(String surname) {

            return accountsRepository.updateSurname(surname);
        }

        @Override
        public Observable<UploadProfilePhotoResponseData> uploadProfilePhoto(File attachment) {

            return accountsRepository.uploadProfilePhoto(attachment);
        }
    }
}
