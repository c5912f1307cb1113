/*
 * Contract for the messaging service, covering listener registration, chat creation, chat-list and
 * chat-detail requests, text and file sending, downloads, read marks, deletion, resending and
 * region lookups. Most operations are void. The rest return a state flag, a listener count, a
 * message entity, a boolean outcome or cached regions. Send overloads differ by whether they take
 * a completion callback and a MessageSendingOfflineAction.
 */
package ch.dalnelin.privatalk.commons.message;

import android.net.Uri;

import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.FileShareEntity;
import ch.dalnelin.privatalk.commons.data.MessageEntity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.feature.chat.data.PhonebookInvitee;

import com.dalrovia.commons.obtain.OnObtain;

import java.util.List;
import java.util.Set;

public interface IMessaging {

    @SuppressWarnings("unused")
    void register(MessagingCallback callback);

    @SuppressWarnings("unused")
    void unregister(MessagingCallback callback);

    @SuppressWarnings("unused")
    int subscribersCount();

    /**
     * Chats are created from a set of user IDs or a single boxed ID, while the SMS and email
     * variants take PhonebookInvitee contacts.
     */
    void createChat(Set<Long> userIds);

    @SuppressWarnings("unused")
    void createChat(Long userId);

    void createSMSChat(Set<PhonebookInvitee> contacts);

    void createEmailChat(Set<PhonebookInvitee> contacts);

    boolean isSending();

    boolean isDownloading();

    boolean isUploading();

    boolean isDownloading(MessageEntity message);

    /**
     * One overload takes a flag named invokeCachedOnMiss, the other an OnObtain of
     * List<ChatEntity>, the same type ChatListApiCallback holds.
     */
    void getChatList(boolean invokeCachedOnMiss);

    void getChatList(OnObtain<List<ChatEntity>> callback);

    void getChatDetails(long chatId);

    /**
     * All four sendMessage overloads return a MessageEntity; replyID is a boxed Long and so may be
     * null.
     */
    MessageEntity sendMessage(ChatEntity chat, String message, Long replyID);

    MessageEntity sendMessage(
            ChatEntity chat, String message, Long replyID, MessageSendingOfflineAction onOfflineAction);

    MessageEntity sendMessage(
            ChatEntity chat, String message, Long replyID, OnObtain<Boolean> callback);

    MessageEntity sendMessage(ChatEntity chat, String message, Long replyID,
                              OnObtain<Boolean> callback, MessageSendingOfflineAction onOfflineAction);

    /**
     * Returns a boolean outcome instead of taking a callback or returning the entity.
     */
    boolean sendMessageSync(ChatEntity chat, String message, Long replyID);

    MessageEntity getSendingItem(ChatEntity chat);

    /**
     * Files are given as a String path or an android.net.Uri, and each form has an overload adding
     * a MessageSendingOfflineAction.
     */
    void sendFileShare(ChatEntity chat, String filePath, OnObtain<MessageEntity> callback);

    void sendFileShare(ChatEntity chat, String filePath, OnObtain<MessageEntity> callback, MessageSendingOfflineAction onOfflineAction);

    void sendFileShare(ChatEntity chat, Uri filePath, OnObtain<MessageEntity> callback);

    void sendFileShare(ChatEntity chat, Uri filePath, OnObtain<MessageEntity> callback, MessageSendingOfflineAction onOfflineAction);

    void markMessageAsRead(MessageEntity message, boolean fromDownload);

    void download(MessageEntity message);

    void abortUpload(MessageEntity message);

    void getRegionsList(String code);

    List<Region> getCachedRegions();

    void deleteMessage(ChatEntity chat, MessageEntity message);

    void resendMessage(ChatEntity chat, MessageEntity message, FileShareEntity fileEntity);

    boolean sendFileShareSync(ChatEntity chat, String filePath);

}
