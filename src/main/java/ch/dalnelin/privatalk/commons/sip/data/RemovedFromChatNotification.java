/*
 * Collects the device id, the sipRemovedUser value from the X-PT-ChatReduce header, the chat id
 * and the URL-decoded body of a chat message. Header failures are reported to the crash reporter
 * and logged, not thrown. The body is handled separately, so text is set even after such a
 * failure. Bean accessors and toString expose the four fields.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalrovia.commons.logging.Console;

import java.net.URLDecoder;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class RemovedFromChatNotification {

	private Long chatId = null;
	private String text = null;
	private String deviceId = null;
	private String sipRemovedUser = null;

	RemovedFromChatNotification() {
	}

	public RemovedFromChatNotification(ChatMessage chatMessage) {

		try {
			this.deviceId = chatMessage.getCustomHeader("X-PT-DeviceId");
			this.sipRemovedUser = chatMessage.getCustomHeader("X-PT-ChatReduce");
			// Assignments run in order, so a missing or non-numeric X-PT-ChatId leaves chatId null
			// while deviceId and sipRemovedUser keep what was read.
			this.chatId = Long.parseLong(chatMessage.getCustomHeader("X-PT-ChatId"));
		}
		catch ( Exception e) {

			FirebaseCrashlytics.getInstance().recordException(e);
			Console.error(e);
		}

		// A null message reaches this point after the catch above. text then becomes an empty
		// string, just as it does for an empty body.
		if (chatMessage == null || TextUtils.isEmpty(chatMessage.getText())) {

			this.text = "";
		}
		else {

			try {

				// On a malformed percent escape the decoder throws, and the undecoded body is
				// stored as is.
				String decodedString = URLDecoder.decode(chatMessage.getText(), "UTF-8");
				this.text = decodedString;
			}
			catch ( Exception e) {

				Console.warning("MessageNotification: Received message text '%s' cannot be decoded as UTF-8!",
						chatMessage.getText());

				this.text = chatMessage.getText();
			}
		}
	}

	public Long getChatId() {
		return chatId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getSipRemovedUser() {
		return sipRemovedUser;
	}

	public String getText() {
		return text;
	}

	public void setChatId(Long chatId) {
		this.chatId = chatId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setSipRemovedUser(String sipRemovedUser) {
		this.sipRemovedUser = sipRemovedUser;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "RemovedFromChatNotification{" +
				       "chatId=" + chatId +
				       ", text='" + text + '\'' +
				       ", deviceId='" + deviceId + '\'' +
				       ", sipRemovedUser='" + sipRemovedUser + '\'' +
				       '}';
	}
}
