/*
 * Request body that carries a block flag for one contact, along with the SIP address, the contact
 * id and the device id. All fields are final and set by the constructor, and the Jackson and Gson
 * annotations give both serializers the same keys.
 */
package ch.dalnelin.privatalk.commons.feature.contact.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactBlockRequest {

	@JsonProperty("sip")
	@SerializedName("sip")
	private final String sip;

	@JsonProperty("block")
	@SerializedName("block")
	private final boolean block;

	/**
	 * The contact id goes out under the key id, unlike the add request, which sends an account id
	 * under accountid.
	 */
	@JsonProperty("id")
	@SerializedName("id")
	private final Long contactId;

	@JsonProperty("deviceid")
	@SerializedName("deviceid")
	private final String deviceId;

	public ContactBlockRequest(String sip, boolean block, Long contactId, String deviceId) {

		this.sip = sip;
		this.block = block;
		this.contactId = contactId;
		this.deviceId = deviceId;
	}

	public Long getContactId() {

		return contactId;
	}

	public String getDeviceId() {

		return deviceId;
	}

	public String getSip() {

		return sip;
	}

	public boolean isBlock() {

		return block;
	}

	@Override
	@NonNull
	public String toString() {

		return "ContactBlockRequest{" +
				"sip='" + sip + '\'' +
				", block=" + block +
				", contactId=" + contactId +
				", deviceId=" + deviceId +
				'}';
	}
}
