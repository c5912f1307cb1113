/*
 * Uploads a profile photo file through the accounts repository and passes the server's response
 * data to a listener. The File argument is checked for null and then handed to the repository,
 * whose stream is returned unchanged. When run through execute, the nested Observer forwards each
 * emitted response object to onProfilePhotoUploaded, ignores completion, and sends any error to
 * onProfilePhotoUploadError.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.feature.profile.data.UploadProfilePhotoResponseData;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

import java.io.File;

/**
 * Only null is checked here; whether the file exists or can be read is left to the repository
 * stream.
 */
public class UploadProfilePhotoUseCase extends UseCase<UploadProfilePhotoResponseData, File> {

    private final AccountsRepository repository;

    public UploadProfilePhotoUseCase(final ThreadExecutor threadExecutor, final PostExecutionThread postExecutionThread,
                                     final AccountsRepository repository) {

        super(threadExecutor, postExecutionThread);
        this.repository = repository;
    }

    @Override
    public Observable<UploadProfilePhotoResponseData> buildUseCaseObservable(File photo) {

        // A null file throws here. execute catches and logs it, and the listener gets the upload
        // error.
        ensureParamsNotNull(photo);

        // The stream is returned with no retry, timeout or mapping, so its errors reach the
        // Observer unchanged.
        return repository.uploadProfilePhoto(photo);
    }

    public static final class Observer extends DisposableObserver<UploadProfilePhotoResponseData> {

        private final Callbacks listener;

        public Observer(final Callbacks listener) {

            super();
            this.listener = listener;
        }

        @Override
        public void onNext(final UploadProfilePhotoResponseData uploadProfilePhotoResponseData) {

            // Called for each emitted item, on the post-execution scheduler that execute sets up.
            listener.onProfilePhotoUploaded(uploadProfilePhotoResponseData);
        }

        @Override
        public void onComplete() { /* Nothing to do */ }

        @Override
        public void onError(final Throwable e) {

            listener.onProfilePhotoUploadError(e);
        }

    }

    public interface Callbacks {

        void onProfilePhotoUploaded(UploadProfilePhotoResponseData data);

        void onProfilePhotoUploadError(Throwable e);
    }
}
