/*
 * Searches accounts by a name-or-SIP string through AccountsRepository and hands the results to a
 * Callbacks listener. The string itself is the use case parameter. buildUseCaseObservable checks
 * it and returns the repository's search observable. Observer relays each emitted list and any
 * error to the listener.
 */
package ch.dalnelin.privatalk.commons.feature.contact.add.impl;

import ch.dalnelin.privatalk.commons.data.Account;
import ch.dalnelin.privatalk.commons.feature.profile.AccountsRepository;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

import java.util.List;

public class AccountsSearchUseCase extends UseCase<List<Account>, String> {

    public interface Callbacks {

        void onAccountListReceived(List<Account> accountList);

        void onAccountListError(Throwable error);
    }

    public static final class Observer extends DisposableObserver<List<Account>> {

        private final Callbacks listener;

        public Observer(Callbacks listener) {

            this.listener = listener;
        }

        /**
         * Runs for each list the repository emits, so a search observable that emits more than
         * once updates the listener more than once.
         */
        @Override
        public void onNext(List<Account> accounts) {

            listener.onAccountListReceived(accounts);
        }

        @Override
        public void onError(Throwable t) {

            listener.onAccountListError(t);
        }

        /**
         * Completion is ignored, because Callbacks has no completion method; the listener learns a
         * search ended only through a list or an error.
         */
        @Override
        public void onComplete() {


        }
    }

    private final AccountsRepository repository;

    public AccountsSearchUseCase(ThreadExecutor threadExecutor,
                                 PostExecutionThread postExecutionThread,
                                 AccountsRepository repository) {

        super(threadExecutor, postExecutionThread);

        this.repository = repository;
    }

    @Override
    public Observable<List<Account>> buildUseCaseObservable(String nameOrSip) {

        ensureParamsNotNull(nameOrSip);

        return repository.search(nameOrSip);
    }
}
