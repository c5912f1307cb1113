/*
 * Wraps the repository's profile photo reset as a use case that takes no input, and maps its
 * outcome to listener callbacks through the nested Observer. Completion becomes
 * onProfilePhotoReset and errors become onProfilePhotoResetError. Scheduling is left to the base
 * UseCase, which receives the thread executor and post-execution thread.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

public class ResetProfilePhotoUseCase extends UseCase<Void, Void> {

    private final AccountsRepository repository;

    public ResetProfilePhotoUseCase(ThreadExecutor threadExecutor,
                                    PostExecutionThread postExecutionThread,
                                    AccountsRepository accountsRepository) {

        super(threadExecutor, postExecutionThread);
        this.repository = accountsRepository;
    }

    /**
     * The input is unused; the repository clears the cached photo URLs before this Observable
     * completes.
     */
    @Override
    public Observable<Void> buildUseCaseObservable(Void unit) {

        return repository.resetProfilePhoto();
    }

    public interface Callbacks {

        void onProfilePhotoReset();

        void onProfilePhotoResetError(Throwable error);
    }

    public static final class Observer extends DisposableObserver<Void> {

        private final Callbacks listener;

        public Observer(Callbacks listener) {

            this.listener = listener;
        }

        /**
         * Never called: RxJava forbids null items, so an Observable of Void can only complete or
         * fail.
         */
        @Override
        public void onNext(Void unit) {
        }

        @Override
        public void onError(Throwable error) {

            listener.onProfilePhotoResetError(error);
        }

        /**
         * Reached after the server accepted the reset and the cached photo URLs were set to null.
         */
        @Override
        public void onComplete() {

            listener.onProfilePhotoReset();
        }
    }
}
