/*
 * Contract for keeping chats and their messages through get, put and delete operations. Lookups
 * such as get, getMessage and isEmpty return at once, while batch writes and some reads deliver
 * results through an OnObtain listener. Most writes take a notify flag. Chats can be stored
 * singly, in lists, or bundled with their messages.
 */
package ch.dalnelin.privatalk.commons.feature.chat;

import annotations.FieldKeep;
import annotations.Nullable;

import ch.dalnelin.privatalk.commons.data.Chat;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.ChatWithMessages;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.Message;
import ch.dalnelin.privatalk.commons.data.MessageEntity;

import com.dalrovia.commons.obtain.OnObtain;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ChatsManagement {

    @Nullable
    ChatEntity get(long chatId);

    /**
     * Takes a list of chat ids yet yields a single ChatEntity, or null.
     */
    @Nullable
    ChatEntity get(@FieldKeep List<Long> chatIds);

    @Nullable
    List<ChatEntity> get();

    void put(

            @FieldKeep Chat chat, boolean notify, @FieldKeep OnObtain<ChatEntity> listener);

    /**
     * Batch form of put; the listener receives a map of ChatEntity values keyed by Long.
     */
    void put(

            @FieldKeep List<? extends Chat> chats, boolean notify,

            @FieldKeep OnObtain<Map<Long, ChatEntity>> listener);

    void putChatsWithMessages(

            @FieldKeep String backendId,

            @FieldKeep List<? extends ChatWithMessages> chatsWithMessages, boolean notify);

    void putChatsWithMessages(

            @FieldKeep String backendId,

            @FieldKeep List<? extends ChatWithMessages> chatsWithMessages, boolean notify,

            @FieldKeep OnObtain<Map<Long, ChatEntity>> listener);

    /**
     * purge is a flag sent along with the batch; the listener receives a list of MessageEntity,
     * and namespace may be null.
     */
    void putMessages(

            long chatId, @FieldKeep List<Message> messages, boolean purge,

            @FieldKeep OnObtain<List<MessageEntity>> listener, @Nullable String namespace);

    long putNewMessage(@FieldKeep MessageEntity message, boolean notify);

    void putNewMessages(long chatId, boolean notify, @FieldKeep OnObtain<Boolean> listener);

    long indexOf(long chatId, long messageId);

    void delete(long chatId, boolean notify);

    void deleteMessages(long chatId, boolean notify);

    void deleteMessage(long chatId, long messageId, boolean notify);

    boolean putShare(@FieldKeep MessageEntity message, @FieldKeep FileShareEntity share, boolean notify);

    void isChatEmpty(long chatId, @FieldKeep OnObtain<Boolean> listener);

    void deleteAll(boolean notify);

    boolean isEmpty();

    @Nullable
    MessageEntity getMessage(long chatId, long messageId);

    @Nullable
    List<MessageEntity> getMessages(long chatId);

    void getMessages(long chatId, @FieldKeep OnObtain<List<MessageEntity>> listener);

    void markMessageAsRead(long chatId, long messageId, @Nullable Date lastOnline, boolean notify);

    /**
     * Unlike putChatsWithMessages, the chat list here may be null, and a fetch-date string takes
     * the place of the backend id.
     */
    void putChatsWithMessagesFull(

            @FieldKeep String chatFetchDate,

            @Nullable List<? extends ChatWithMessages> chatsWithMessages, boolean notify,

            @FieldKeep OnObtain<Map<Long, ChatEntity>> listener);
}
