/*
 * Wraps the repository's history clear as a use case that takes no input, and adapts its
 * Observable to two listener callbacks through the nested Observer. The base UseCase receives the
 * thread executor and post-execution thread. A subscribed Observer turns completion into
 * onClearAllHistoryDone and errors into onClearAllHistoryFailed.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

public class ClearAllHistoryUseCase extends UseCase<Void, Void> {

    private final AccountsRepository repository;

    public ClearAllHistoryUseCase(ThreadExecutor threadExecutor,
                                  PostExecutionThread postExecutionThread,
                                  AccountsRepository accountsRepository) {

        super(threadExecutor, postExecutionThread);
        this.repository = accountsRepository;
    }

    /**
     * The parameter is ignored; the Observable completes once the server accepts the clear,
     * without waiting for local commits.
     */
    @Override
    public Observable<Void> buildUseCaseObservable(Void unit) {

        return repository.clearAllHistory();
    }

    public interface Callbacks {

        void onClearAllHistoryDone();

        void onClearAllHistoryFailed(Throwable error);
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

            listener.onClearAllHistoryFailed(error);
        }

        /**
         * Signals the server-side clear; local commit failures are only logged by the repository
         * and do not arrive here.
         */
        @Override
        public void onComplete() {

            listener.onClearAllHistoryDone();
        }
    }
}
