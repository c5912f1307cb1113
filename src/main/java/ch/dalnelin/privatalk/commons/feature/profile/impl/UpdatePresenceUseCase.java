/*
 * Changes the user's presence through the accounts repository and hands the presence values the
 * stream emits to a listener. Unlike the other profile updates, the stream is typed PRESENCE
 * rather than Void, so results arrive through onNext and completion is ignored. The base class
 * runs the stream on the thread executor and observes it on the post-execution scheduler, so the
 * Callbacks methods run there.
 */
package ch.dalnelin.privatalk.commons.feature.profile.impl;

import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

public class UpdatePresenceUseCase extends UseCase<PRESENCE, PRESENCE> {

    private final AccountsRepository repository;

    public UpdatePresenceUseCase(final ThreadExecutor threadExecutor, final PostExecutionThread postExecutionThread,
                                 final AccountsRepository repository) {

        super(threadExecutor, postExecutionThread);
        this.repository = repository;
    }

    @Override
    public Observable<PRESENCE> buildUseCaseObservable(PRESENCE presence) throws IllegalArgumentException {

        // A null presence throws here. When run through execute, it is logged and passed to the
        // listener.
        ensureParamsNotNull(presence);

        return repository.updatePresence(presence);
    }

    public static final class Observer extends DisposableObserver<PRESENCE> {

        private final Callbacks listener;

        public Observer(final Callbacks listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onNext(PRESENCE presence) {

            // Called once per emitted value; a stream that completes without emitting leaves the
            // listener with no success call at all.
            listener.onPresenceChanged(presence);
        }

        @Override
        public void onComplete() {  /* Nothing to do */ }

        @Override
        public void onError(final Throwable e) {

            // Any stream error ends the subscription here, so no further presence values follow
            // it.
            listener.onPresenceChangeError(e);
        }

    }

    public interface Callbacks {

        void onPresenceChanged(PRESENCE presence);

        void onPresenceChangeError(Throwable e);
    }
}
