/*
 * Holds five references handed in once through the constructor: the messaging, chat-list, deletion
 * and send callbacks plus a list of regions. All fields are final and package-visible, so code in
 * this package reads them directly and none can be replaced after construction.
 */
package ch.dalnelin.privatalk.commons.message;

import ch.dalnelin.privatalk.commons.data.ChatEntity;
import ch.dalnelin.privatalk.commons.data.Region;
import ch.dalnelin.privatalk.commons.feature.chat.MessageSentCallback;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.dalrovia.commons.obtain.OnObtain;

import java.util.List;

/**
 * The callbacks and cached regions that Messaging shares with its package-private helpers.
 */
class MessagingHost {

    final MessagingCallback messagingCallback;
    final OnObtain<List<ChatEntity>> chatListCallback;
    final ApiCallback messageDeletionCallback;
    final MessageSentCallback sendCallback;
    final List<Region> regionsList;

    MessagingHost(MessagingCallback messagingCallback,
                  OnObtain<List<ChatEntity>> chatListCallback,
                  ApiCallback messageDeletionCallback,
                  MessageSentCallback sendCallback,
                  List<Region> regionsList) {

        this.messagingCallback = messagingCallback;
        this.chatListCallback = chatListCallback;
        this.messageDeletionCallback = messageDeletionCallback;
        this.sendCallback = sendCallback;
        // Stores the caller's list itself, so later changes the caller makes to that list show
        // through this field.
        this.regionsList = regionsList;
    }
}
