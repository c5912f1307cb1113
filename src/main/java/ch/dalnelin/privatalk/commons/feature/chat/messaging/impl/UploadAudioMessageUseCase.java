/*
 * Uploads an audio MessageEntity through ChatsRepository and reports the outcome to a Callbacks
 * listener. Params wraps the message. buildUseCaseObservable checks the params and returns the
 * repository's upload observable. The thread executor and post-execution thread are handed to the
 * UseCase base class. Observer relays each emitted message, the error or the completion to the
 * listener.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.impl;

import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.ChatsRepository;
import ch.dalnelin.privatalk.commons.interaction.PostExecutionThread;
import ch.dalnelin.privatalk.commons.interaction.ThreadExecutor;
import ch.dalnelin.privatalk.commons.interaction.UseCase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

public class UploadAudioMessageUseCase extends UseCase<MessageEntity, UploadAudioMessageUseCase.Params> {

    public static final class Params {

        private final MessageEntity message;

        private Params(MessageEntity message) {

            this.message = message;
        }

        /**
         * The only way to build Params, because the constructor is private; the message itself is
         * not checked for null here.
         */
        public static Params forArguments(MessageEntity message) {

            return new Params(message);
        }
    }

    public interface Callbacks {

        void onUploadSuccessful(MessageEntity message);

        void onUploadFailed(Throwable error);

        void onUploadComplete();
    }

    public static final class Observer extends DisposableObserver<MessageEntity> {

        private final Callbacks listener;

        public Observer(Callbacks listener) {

            this.listener = listener;
        }

        /**
         * Runs once for each MessageEntity the repository emits; despite the parameter name, the
         * value is the uploaded message.
         */
        @Override
        public void onNext(MessageEntity file) {

            listener.onUploadSuccessful(file);
        }

        @Override
        public void onError(Throwable t) {

            // An RxJava stream ends with either onError or onComplete, never both, so
            // onUploadComplete does not follow a failure.
            listener.onUploadFailed(t);
        }

        @Override
        public void onComplete() {

            listener.onUploadComplete();
        }
    }

    private final ChatsRepository repository;

    public UploadAudioMessageUseCase(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread, final ChatsRepository repository) {

        super(threadExecutor, postExecutionThread);

        this.repository = repository;
    }

    @Override
    public Observable<MessageEntity> buildUseCaseObservable(Params params) {

        ensureParamsNotNull(params);

        // The repository's observable is returned unchanged; this class adds no retry or mapping.
        return repository.uploadAudioMessage(params.message);
    }
}
