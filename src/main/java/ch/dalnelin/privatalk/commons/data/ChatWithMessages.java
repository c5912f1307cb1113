/*
 * Extends the chat summary with the chat's messages in a list that is created in both constructors
 * and never replaced.
 */
package ch.dalnelin.privatalk.commons.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.CopyOnWriteArrayList;

public class ChatWithMessages extends Chat {

    /**
     * CopyOnWriteArrayList lets callers iterate while others add, because each write copies the
     * backing array; getMessages returns this live list.
     */
    @JsonProperty("messages")
    @SerializedName("messages")
    private final CopyOnWriteArrayList<Message> messages;

    @JsonCreator
    public ChatWithMessages() {

        messages = new CopyOnWriteArrayList<>();
    }

    /**
     * Copies every Chat field listed here but not the id held by Entity; a null chat leaves all
     * fields unset and the message list empty.
     */
    public ChatWithMessages(@JsonProperty("chat") Chat chat) {

        if (chat != null) {

            accountId = chat.accountId;
            accountids = chat.accountids;
            contactIds = chat.contactIds;
            alias = chat.alias;
            lastMessage = chat.lastMessage;
            lastMessageId = chat.lastMessageId;
            lastMessageTime = chat.lastMessageTime;
            fileShare = chat.fileShare;
            dateCreated = chat.dateCreated;
            owner = chat.owner;
            sips = chat.sips;
            fullnames = chat.fullnames;
        }

        messages = new CopyOnWriteArrayList<>();
    }

    public CopyOnWriteArrayList<Message> getMessages() {

        return messages;
    }
}
