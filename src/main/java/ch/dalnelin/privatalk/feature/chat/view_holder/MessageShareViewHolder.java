/*
 * Package-private base for the incoming and outgoing share holders; it only passes the item view,
 * retry callback and dialog handler up to MessageViewHolder, giving both share holders a common
 * type.
 */
package ch.dalnelin.privatalk.feature.chat.view_holder;

import android.view.View;

import ch.dalnelin.privatalk.activity.message.MessageActivityDialogHandler;
import ch.dalnelin.privatalk.feature.chat.MessageRetryCallback;

abstract class MessageShareViewHolder extends MessageViewHolder {

    MessageShareViewHolder(
            View itemView,
            MessageRetryCallback callback,
            MessageActivityDialogHandler dialogHandler) {

        super(itemView, callback, dialogHandler);
    }
}
