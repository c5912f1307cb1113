/*
 * Base for use cases. A subclass builds an Observable from its parameters, and execute subscribes
 * a caller's observer to it. Work starts on the thread executor and events are delivered on the
 * post-execution scheduler. Every resulting subscription, including those on the error path, is
 * added to one CompositeDisposable held per instance.
 */
package ch.dalnelin.privatalk.commons.interaction;

import com.dalrovia.commons.logging.Console;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class UseCase<RETURN_TYPE, PARAMS> {

    private final ThreadExecutor executor;
    private final PostExecutionThread postExecutionThread;

    private final CompositeDisposable disposables;

    public UseCase(final ThreadExecutor executor, final PostExecutionThread postExecutionThread) {

        this.executor = executor;
        this.disposables = new CompositeDisposable();
        this.postExecutionThread = postExecutionThread;
    }

    private void addDisposable(final Disposable disposable) {

        disposables.add(disposable);
    }

    public abstract Observable<RETURN_TYPE> buildUseCaseObservable(PARAMS data);

    /**
     * Throws instead of returning a value, so subclasses call it first, and execute catches the
     * exception before any stream exists.
     */
    protected void ensureParamsNotNull(PARAMS params) throws IllegalArgumentException {

        if (params == null) {

            throw new IllegalArgumentException("Use case parameters are null!");
        }
    }

    /**
     * Executes the current use case.
     */
    public void execute(final DisposableObserver<RETURN_TYPE> subscriber, PARAMS params) {

        try {

            // subscribeOn picks where subscription and upstream work start. observeOn then moves
            // every onNext, onError and onComplete onto the post-execution scheduler, so observer
            // callbacks run there.
            final Disposable queryObservable =

                    UseCase.this
                            .buildUseCaseObservable(params)
                            .subscribeOn(Schedulers.from(executor))
                            .observeOn(postExecutionThread.getScheduler())
                            .subscribeWith(subscriber);

            addDisposable(queryObservable);

        } catch (Exception e) {

            // Failures while building the stream, such as a null parameter, are logged and passed
            // to the subscriber on the post-execution scheduler.
            Console.error(e);

            // This error stream has no subscribeOn, so it is subscribed on the calling thread;
            // only its delivery moves to the post-execution scheduler.
            addDisposable(Observable.<RETURN_TYPE>error(e)
                    .observeOn(postExecutionThread.getScheduler())
                    .subscribeWith(subscriber));
        }
    }

}
