/*
 * Handles a broadcast listing chats to delete. One task on Executor.MAIN unwraps a
 * DeleteChatsNotification from the payload extra, deletes each chat through the chat store
 * obtained from SekurDataManager, and then hands the whole id list to the listener fixed at
 * construction.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.data.manager.SekurDataManager;
import ch.dalnelin.privatalk.commons.sip.data.DeleteChatsNotification;
import ch.dalnelin.privatalk.commons.util.Const;

import com.dalrovia.commons.execution.Executor;
import com.dalrovia.commons.logging.Console;

import java.util.List;
import java.util.Objects;

import org.parceler.Parcels;

public class DeleteChatsBroadcastReceiver extends BroadcastReceiver {

    private final Callbacks listener;

    public DeleteChatsBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Unwrapping, deletions and the callback all run inside this task, in that order.
        Executor.MAIN.execute(() -> {

            DeleteChatsNotification notification = Parcels.unwrap(
                    intent.getParcelableExtra(Const.BROADCAST_PAYLOAD));

            // A missing payload throws NullPointerException here, so no chat is deleted and the
            // listener is not called.
            Objects.requireNonNull(notification);

            final List<Long> chatIds = notification.getChatIds();

            for (Long chatId : chatIds) {

                // Null ids are logged and skipped, and a failed delete is logged without stopping
                // the loop; with ids [3, null, 5] and 3 failing, 5 is still deleted.
                if (chatId != null) {

                    String source = "receiver.onReceive";

                    try {

                        SekurDataManager.Companion.obtain().obtain().getChats().delete(
                                chatId, source, true);

                    } catch (Exception e) {

                        Console.error("Failed to delete chat with ID: " + chatId, e);
                    }

                } else {

                    Console.error("Null chat ID");
                }
            }

            // The listener gets the original list, including null ids and ids whose deletion
            // failed.
            listener.onChatsDeleted(chatIds);
        });
    }

    public interface Callbacks {

        void onChatsDeleted(List<Long> chatIds);
    }
}
