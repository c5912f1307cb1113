/*
 * Holds the chat id, message id and read time from a chat message's X-PT headers. The time is
 * stored as epoch milliseconds and exposed as a new Date on each call. Fields are protected and
 * serialized field by field by the Parcelable wrapper.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import com.dalrovia.commons.logging.Console;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.FIELD)
public class MessageReadNotification {

	protected Long chatId = null;
	protected Long messageId = null;
	protected Long timeRead = null;

	MessageReadNotification() {
	}

	public MessageReadNotification(ChatMessage chatMessage) {
		this.chatId = Long.parseLong(chatMessage.getCustomHeader("X-PT-ChatId"));
		this.messageId = Long.parseLong(chatMessage.getCustomHeader("X-PT-MessageId"));

		// The pattern treats Z as a literal character and the zone is forced to UTC, so
		// X-PT-DateRead is read as UTC whatever the device zone is. If parsing throws
		// ParseException, timeRead stays null.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date date = simpleDateFormat.parse(chatMessage.getCustomHeader("X-PT-DateRead"));
			this.timeRead = date.getTime();
			Console.log("TIME READ IS %s - %d",
					simpleDateFormat.parse(chatMessage.getCustomHeader("X-PT-DateRead")), this.timeRead);
		}
		catch (ParseException e) {
			Console.warning(e, "Failed to parse message read time - %s", e.getMessage());
		}
	}


	public Long getChatId() {
		return chatId;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Date getTimeRead() {
		return timeRead == null ? null : new Date(timeRead);
	}

	void setTimeRead(Date timeRead) {
		this.timeRead = timeRead.getTime();
	}
}
