/*
 * Handles the outcome of a chat-list API call and reports every result to both the caller's
 * OnObtain and the shared MessagingHost. A list response is written to the SekurDataManager store,
 * and ChatListCacheCallback completes the flow once the store answers. A non-list response falls
 * back to the locally stored chats when the device is offline, and otherwise counts as a failure.
 */
package ch.dalnelin.privatalk.commons.message;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.Chat;
import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;
import ch.dalnelin.privatalk.commons.util.NetworkUtil;

import com.dalrovia.commons.logging.Console;
import com.dalrovia.commons.obtain.OnObtain;

import java.util.List;

class ChatListApiCallback implements ApiCallback {

    final MessagingHost host;
    final OnObtain<List<ChatEntity>> callback;

    ChatListApiCallback(MessagingHost messagingHost, OnObtain<List<ChatEntity>> callback) {

        this.host = messagingHost;
        this.callback = callback;
    }

    @Override
    public void onFailure(@NonNull Throwable t) {

        // API failures go to host.chatListCallback, whereas storage errors below go to
        // host.messagingCallback.onChatListError instead.
        callback.onFailure(t);
        host.chatListCallback.onFailure(t);
    }

    @Override
    public <RES> void onSuccess(RES response) {

        // The cast to List<Chat> is unchecked, so a list holding another element type is not
        // caught here.
        if (response instanceof List) {

            //noinspection unchecked
            List<Chat> chats = (List<Chat>) response;

            Console.log("%s END :: To cache: %d", "Obtaining chat list :: With callback ::", chats.size());

            try {

                SekurDataManager manager = SekurDataManager.Companion.obtain();
                ChatListCacheCallback cacheCallback = new ChatListCacheCallback(this);

                // No one is notified at this point; both callbacks receive the stored result later
                // through ChatListCacheCallback.
                manager.put(chats, true, cacheCallback);

            } catch (Throwable tr) {

                callback.onFailure(tr);
                host.messagingCallback.onChatListError(tr);
            }

        } else {

            // While offline, a non-list response is answered with chats read synchronously from
            // the local store instead of an error.
            if (NetworkUtil.isOffline()) {

                try {

                    SekurDataManager manager = SekurDataManager.Companion.obtain();
                    List<ChatEntity> chatEntities = manager.get();

                    callback.onCompleted(chatEntities);
                    host.messagingCallback.onChatListReceived(chatEntities);

                } catch (Throwable tr) {

                    callback.onFailure(tr);
                    host.messagingCallback.onChatListError(tr);
                }

            } else {

                // While online, a non-list response fails through the same two targets as
                // onFailure.
                Exception exception = new IllegalStateException(
                        "Invalid data received");

                callback.onFailure(exception);
                host.chatListCallback.onFailure(exception);
            }
        }
    }
}
