/*
 * Forwards a chat-created broadcast to the Callbacks listener fixed at construction, passing the
 * chat id read from the Const.BROADCAST_PAYLOAD long extra.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.dalnelin.privatalk.commons.util.Const;

public class ChatCreatedBroadcastReceiver extends BroadcastReceiver {

    private final Callbacks listener;

    public ChatCreatedBroadcastReceiver(Callbacks listener) {

        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // An intent without this extra yields 0, which is still passed on.
        final long chatId = intent.getLongExtra(Const.BROADCAST_PAYLOAD, 0);

        listener.onChatCreated(chatId);
    }

    public interface Callbacks {

        void onChatCreated(long chatId);
    }
}
