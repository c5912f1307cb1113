/*
 * Process-wide ChatsRepository built as a single-constant enum. INSTANCE creates one
 * ChatsRepositoryImpl when the enum is initialized, and each override passes its arguments, return
 * value and any exception straight through to it. The JVM guarantees the constant is built once,
 * even under concurrent first access, and serialization cannot make a second copy. All repository
 * state lives in the wrapped ChatsRepositoryImpl, not here.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.Message;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.feature.chat.ChatsRepository;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.dalrovia.commons.obtain.OnObtain;

import androidx.annotation.Nullable;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

public enum ChatsRepositorySingletonImpl implements ChatsRepository {

    INSTANCE {

        // The sole delegate; because it is built during enum initialization, an exception from the
        // ChatsRepositoryImpl constructor surfaces as ExceptionInInitializerError on first access
        // to INSTANCE.
        private final ChatsRepository repository = new ChatsRepositoryImpl();

        // This overload answers synchronously with a long for one entity; the chatId overload
        // below reports a Boolean through OnObtain instead.
        @Override
        public long getNewMessages(MessageEntity entity) {

            return repository.getNewMessages(entity);
        }

        // Callback form without paging; the page overload below and the synchronous list form
        // after it go to matching delegate methods.
        @Override
        public void obtainMessages(boolean fromServer, long chatId,
                OnObtain<List<MessageEntity>> obtain, String uid) {

            repository.obtainMessages(fromServer, chatId, obtain, uid);
        }

        @Override
        public void getNewMessages(@Nullable Long chatId, OnObtain<Boolean> obtain) {

            repository.getNewMessages(chatId, obtain);
        }

        @Override
        public void obtainMessages(boolean fromServer, long chatId, int page,
                OnObtain<List<MessageEntity>> obtain, String uid) {

            repository.obtainMessages(fromServer, chatId, page, obtain, uid);
        }

        @Override
        public List<MessageEntity> obtainMessages(boolean fromServer, long chatId, String uid) {

            return repository.obtainMessages(fromServer, chatId, uid);
        }

        @Override
        public boolean chatExists(long chatId) {

            return repository.chatExists(chatId);
        }

        @Override
        public void deleteAllChats(ApiCallback callback) {

            repository.deleteAllChats(callback);
        }

        // The declared IllegalStateException comes only from the delegate; nothing here adds or
        // catches exceptions.
        @Override
        public void deleteChat(long chatId, ApiCallback action)
                throws IllegalStateException {

            repository.deleteChat(chatId, action);
        }

        @Override
        public void deleteMessage(long chatId, long messageId) {

            repository.deleteMessage(chatId, messageId);
        }

        @Override
        public MessageEntity getMessage(long chatId, long messageId) {

            return repository.getMessage(chatId, messageId);
        }

        @Override
        public void pageMessages(boolean fromServer, long chatId, String sip, long offset,
                OnObtain<List<MessageEntity>> obtain) {

            repository.pageMessages(fromServer, chatId, sip, offset, obtain);
        }

        @Override
        public void putMessages(long chatId, List<Message> messages, boolean receipt,
                OnObtain<List<MessageEntity>> obtain, String uid) {

            repository.putMessages(chatId, messages, receipt, obtain, uid);
        }

        @Override
        public boolean putShare(MessageEntity message, FileShareEntity share) {

            return repository.putShare(message, share);
        }

        @Override
        public void removeUserFromChat(long chatId, ApiCallback action, String fullName,
                String removeSip) {

            repository.removeUserFromChat(chatId, action, fullName, removeSip);
        }

        // Returns the delegate's Observable unchanged, so subscription timing and threading are
        // decided there.
        @Override
        public Observable<MessageEntity> uploadAudioMessage(MessageEntity message)
                throws IllegalArgumentException {

            return repository.uploadAudioMessage(message);
        }
    };
}
