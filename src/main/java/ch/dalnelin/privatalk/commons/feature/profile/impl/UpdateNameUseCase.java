/*
 * Sends a new name to the accounts repository and turns the result into listener calls.
 * buildUseCaseObservable rejects a null name and otherwise returns the repository's stream
 * untouched. The base class's execute subscribes the nested Observer, which maps completion to
 * onNameChanged and error to onNameChangeError.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

public class UpdateNameUseCase extends UseCase<Void, String> {

    private final AccountsRepository repository;

    public UpdateNameUseCase(final ThreadExecutor threadExecutor, final PostExecutionThread postExecutionThread,
                             final AccountsRepository repository) {

        super(threadExecutor, postExecutionThread);
        this.repository = repository;
    }

    @Override
    public Observable<Void> buildUseCaseObservable(String name) {

        // A null name never reaches the repository. execute logs the exception and the error
        // callback runs.
        ensureParamsNotNull(name);

        return repository.updateName(name);
    }

    /**
     * A DisposableObserver accepts a single subscription, so each execute call needs a new
     * Observer instance.
     */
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

            // Reached only when the repository stream completes without error; the Void stream
            // itself carries no items.
            listener.onNameChanged();
        }

        @Override
        public void onError(final Throwable e) {

            listener.onNameChangeError(e);
        }

    }

    public interface Callbacks {

        void onNameChanged();

        void onNameChangeError(Throwable e);
    }
}
