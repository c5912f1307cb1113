/*
 * Request body asking for one contact's details by SIP address and contact id. Unlike the add,
 * block and delete requests it has no device id, and both fields are final with shared Jackson and
 * Gson key names.
 */
package ch.dalnelin.privatalk.commons.feature.contact.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactDetailsRequest {

	@JsonProperty("sip")
	@SerializedName("sip")
	private final String sip;

	@JsonProperty("id")
	@SerializedName("id")
	private final Long contactId;

	public ContactDetailsRequest(String sip, Long contactId) {

		this.sip = sip;
		this.contactId = contactId;
	}

	public Long getContactId() {

		return contactId;
	}

	public String getSip() {

		return sip;
	}

	@Override
	@NonNull
	public String toString() {

		return "ContactDetailsRequest{" +
				"sip='" + sip + '\'' +
				", contactId=" + contactId +
				'}';
	}
}
