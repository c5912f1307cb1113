/*
 * Holds the sip user name, account id and lifetime taken from a chat message's sender and custom
 * headers, with bean accessors that the Parcelable wrapper uses to copy these three values.
 */
package ch.dalnelin.privatalk.commons.sip.data;

import org.linphone.core.ChatMessage;
import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class MessageLifetimeChangeNotification {

	private String sip = null;
	private long accountId = 0;
	private int lifetime = 0;

	MessageLifetimeChangeNotification() {
	}

	public MessageLifetimeChangeNotification(ChatMessage chatMessage) {

		this.sip = chatMessage.getFromAddress().getUsername();
		// Long.parseLong throws NumberFormatException when X-PT-AccountId is absent or not a
		// number, and no catch surrounds it; Integer.parseInt on X-PT-MsgLifetime behaves the same
		// way.
		this.accountId = Long.parseLong(chatMessage.getCustomHeader("X-PT-AccountId"));
		this.lifetime = Integer.parseInt(chatMessage.getCustomHeader("X-PT-MsgLifetime"));
	}

	public long getAccountId() {
		return accountId;
	}

	public int getLifetime() {
		return lifetime;
	}

	public String getSip() {
		return sip;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void setLifetime(int lifetime) {
		this.lifetime = lifetime;
	}

	public void setSip(String sip) {
		this.sip = sip;
	}

}
