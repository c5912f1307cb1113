/*
 * Updates the surname through the accounts repository and signals success or failure to a
 * listener. The argument is checked for null and the repository's stream is returned as is. The
 * nested Observer, subscribed by the base class's execute, calls onSurnameChanged on completion,
 * or onSurnameChangeError with the throwable on failure.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

/**
 * The result type is Void, so completion and error are the only outcomes a caller sees.
 */
public class UpdateSurnameUseCase extends UseCase<Void, String> {

    private final AccountsRepository repository;

    public UpdateSurnameUseCase(final ThreadExecutor threadExecutor, final PostExecutionThread postExecutionThread,
                                final AccountsRepository repository) {

        super(threadExecutor, postExecutionThread);
        this.repository = repository;
    }

    @Override
    public Observable<Void> buildUseCaseObservable(String surname) {

        // Null is rejected before the repository is called. execute then logs it and notifies the
        // error callback.
        ensureParamsNotNull(surname);

        return repository.updateSurname(surname);
    }

    public static final class Observer extends DisposableObserver<Void> {

        private final Callbacks listener;

        public Observer(final Callbacks listener) {

            super();
            this.listener = listener;
        }

        @Override
        public void onNext(Void value) { /* Nothing to do */ }

        @Override
        public void onComplete() {

            // In RxJava, completion and error are terminal and exclusive, so at most one of the
            // two callbacks runs per execute call.
            listener.onSurnameChanged();
        }

        @Override
        public void onError(final Throwable e) {

            listener.onSurnameChangeError(e);
        }

    }

    public interface Callbacks {

        void onSurnameChanged();

        void onSurnameChangeError(Throwable e);
    }
}
