/*
 * Wraps the repository's email update as a use case whose input is the new email, and maps its
 * outcome to listener callbacks through the nested Observer. Completion becomes onEmailChanged and
 * errors become onEmailChangeError. The email goes through ensureParamsNotNull before the
 * repository is called.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

public class UpdateEmailUseCase extends UseCase<Void, String> {

    private final AccountsRepository repository;

    public UpdateEmailUseCase(ThreadExecutor threadExecutor,
                              PostExecutionThread postExecutionThread,
                              AccountsRepository accountsRepository) {

        super(threadExecutor, postExecutionThread);
        this.repository = accountsRepository;
    }

    /**
     * The check runs first, so the repository and the server request only see input that
     * ensureParamsNotNull let through.
     */
    @Override
    public Observable<Void> buildUseCaseObservable(String email) {

        ensureParamsNotNull(email);

        return repository.updateEmail(email);
    }

    public interface Callbacks {

        void onEmailChanged();

        void onEmailChangeError(Throwable error);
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

            listener.onEmailChangeError(error);
        }

        /**
         * Reached after the server accepted the new email and UserCache was updated with it.
         */
        @Override
        public void onComplete() {

            listener.onEmailChanged();
        }
    }
}
