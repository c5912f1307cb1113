/*
 * Lets a caller change the message lifetime through the accounts repository and reports the
 * outcome to a listener. The use case checks the Long argument and returns the repository's
 * stream. The base class's execute runs that stream off the caller thread and delivers its events
 * to the nested Observer. The Observer turns completion or error into one of the two Callbacks
 * methods.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

public class UpdateMessageLifeTimeUseCase extends UseCase<Void, Long> {

    private final AccountsRepository repository;

    public UpdateMessageLifeTimeUseCase(final ThreadExecutor threadExecutor,
            final PostExecutionThread postExecutionThread, final AccountsRepository repository) {

        super(threadExecutor, postExecutionThread);
        this.repository = repository;
    }

    @Override
    public Observable<Void> buildUseCaseObservable(Long lifeTime) {

        // A null lifetime throws here. execute catches and logs it, and the error callback fires.
        ensureParamsNotNull(lifeTime);

        return repository.updateMessageLifeTime(lifeTime);
    }

    public static final class Observer extends DisposableObserver<Void> {

        private final Callbacks listener;

        public Observer(final Callbacks listener) {
            super();
            this.listener = listener;
        }

        /**
         * Void has no non-null value and RxJava 3 never emits null items, so this method receives
         * nothing; success arrives only through onComplete.
         */
        @Override
        public void onNext(Void value) {
            // Nothing to do
        }

        @Override
        public void onComplete() {
            // Runs only when the repository stream ends normally; the stream carries no items to
            // report.
            listener.onMessageLifeTimeChanged();
        }

        @Override
        public void onError(final Throwable e) {
            listener.onMessageLifeTimeChangeError(e);
        }

    }

    public interface Callbacks {

        void onMessageLifeTimeChanged();

        void onMessageLifeTimeChangeError(Throwable e);

    }

}
