/*
 * Request body for deleting a contact: a final SIP address, contact id and device id, serialized
 * by Jackson or Gson under sip, id and deviceid.
 */
package ch.dalnelin.privatalk.commons.feature.contact.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactDeleteRequest {

	@JsonProperty("sip")
	@SerializedName("sip")
	private final String sip;

	/**
	 * The contact id uses the same id key as in the block and details requests.
	 */
	@JsonProperty("id")
	@SerializedName("id")
	private final Long contactId;

	@JsonProperty("deviceid")
	@SerializedName("deviceid")
	private final String deviceId;

	public ContactDeleteRequest(String sip, Long contactId, String deviceId) {

		this.sip = sip;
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

	@Override
	@NonNull
	public String toString() {

		return "ContactBlockRequest{" +
				"sip='" + sip + '\'' +
				", contactId=" + contactId +
				", deviceId=" + deviceId +
				'}';
	}
}
