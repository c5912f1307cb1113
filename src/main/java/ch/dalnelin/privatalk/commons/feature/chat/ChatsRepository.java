/*
 * Chat and message operations at repository level; several mirror ChatsManagement methods under
 * different parameter lists, such as putMessages and putShare.
 */
package ch.dalnelin.privatalk.commons.feature.chat;

import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.Message;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.dalrovia.commons.obtain.OnObtain;

import androidx.annotation.Nullable;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

/**
 * Chat and message operations that mix direct return values, ApiCallback, OnObtain listeners and
 * an RxJava Observable.
 */
public interface ChatsRepository {

    // Chat

    void deleteChat(long chatId, ApiCallback callback);

    void deleteAllChats(ApiCallback callback);

    // Messages

    boolean chatExists(long chatId);

    /**
     * Synchronous overload returning a long, unlike the listener-based getNewMessages below, whose
     * chat id may be null.
     */
    long getNewMessages(MessageEntity message);

    boolean putShare(MessageEntity message, FileShareEntity shareEntity);

    MessageEntity getMessage(long chatId, long messageId);

    /**
     * The only operation returning an Observable, which yields a MessageEntity.
     */
    Observable<MessageEntity> uploadAudioMessage(MessageEntity message);

    void deleteMessage(long chatId, long messageId);

    /**
     * The callback comes before sip and deviceId here, unlike deleteChat, where it is the last
     * argument.
     */
    void removeUserFromChat(long chatId, ApiCallback callback, String sip, String deviceId);

    List<MessageEntity> obtainMessages(boolean forced, long chatId, String deviceId);

    void getNewMessages(@Nullable Long chatId, OnObtain<Boolean> listener);

    void pageMessages(

            boolean isFirstPage, long chatId, String deviceId,

            long messageId, OnObtain<List<MessageEntity>> listener);

    void obtainMessages(
            boolean isFirstPage, long chatId, OnObtain<List<MessageEntity>> listener, String deviceId);

    /**
     * Differs from the overload above by an int messageId and a trailing sip where that overload
     * takes a deviceId.
     */
    void obtainMessages(
            boolean isFirstPage, long chatId, int messageId, OnObtain<List<MessageEntity>> listener, String sip);

    /**
     * Same shape as ChatsManagement.putMessages, with the last string named backend instead of
     * namespace.
     */
    void putMessages(
            long chatId, List<Message> messages, boolean purge, OnObtain<List<MessageEntity>> listener, String backend);
}
