/*
 * Identifies a single message to delete, using the chat id and message id carried in a chat
 * message's headers. The package-private no-argument constructor and the setters let the parcel
 * reader restore both ids.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class MessageDeleteNotification {

    private Long chatId;
    private Long messageId;

    MessageDeleteNotification() {

        chatId = null;
        messageId = null;

    }

    public MessageDeleteNotification(ChatMessage message) {

        // No exception is caught here, so a missing or non-numeric header makes Long.parseLong
        // throw NumberFormatException out of the constructor.
        chatId = Long.parseLong(message.getCustomHeader("X-PT-ChatId"));
        messageId = Long.parseLong(message.getCustomHeader("X-PT-DelMessage"));
    }

    public Long getChatId() {

        return chatId;
    }

    public Long getMessageId() {

        return messageId;
    }

    public void setChatId(Long chatId) {

        this.chatId = chatId;
    }

    public void setMessageId(Long messageId) {

        this.messageId = messageId;
    }
}
