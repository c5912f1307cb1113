/*
 * Receives the map produced by storing a fetched chat list and forwards its values as a list,
 * first to the request's callback and then to the host's messaging callback. Errors go to the
 * callback and to host.chatListCallback.
 */
package ch.dalnelin.privatalk.commons.message;

import androidx.annotation.NonNull;

import ch.dalnelin.privatalk.commons.data.ChatEntity;

import com.dalrovia.commons.obtain.OnObtain;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ChatListCacheCallback implements OnObtain<Map<Long, ChatEntity>> {

    final ChatListApiCallback owner;

    @Override
    public void onCompleted(Map<Long, ChatEntity> cached) {

        List<ChatEntity> cachedList;

        // A null or empty map yields a new empty list rather than null, so listeners always get a
        // list; the list follows the map's value iteration order.
        if (cached != null && !cached.isEmpty()) {

            cachedList = new LinkedList<>(cached.values());

            owner.callback.onCompleted(cachedList);
            owner.host.messagingCallback.onChatListReceived(cachedList);

        } else {

            cachedList = new LinkedList<>();

            owner.callback.onCompleted(cachedList);
            owner.host.messagingCallback.onChatListReceived(cachedList);
        }
    }

    @Override
    public void onFailure(@NonNull Throwable t) {

        owner.callback.onFailure(t);
        owner.host.chatListCallback.onFailure(t);
    }

    ChatListCacheCallback(ChatListApiCallback owner) {

        this.owner = owner;
    }
}
