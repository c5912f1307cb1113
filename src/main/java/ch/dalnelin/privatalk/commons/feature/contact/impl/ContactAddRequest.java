/*
 * Request body for adding a contact, holding a SIP address, an account id and a device id in final
 * fields set once by the constructor. Each field has matching Jackson and Gson names, so both
 * serializers emit the keys sip, accountid and deviceid.
 */
package ch.dalnelin.privatalk.commons.feature.contact.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactAddRequest {

	@JsonProperty("sip")
	@SerializedName("sip")
	private final String sip;

	@JsonProperty("accountid")
	@SerializedName("accountid")
	private final Long accountId;

	@JsonProperty("deviceid")
	@SerializedName("deviceid")
	private final String deviceId;

	/**
	 * No argument is checked, so nulls pass straight into the serialized body.
	 */
	public ContactAddRequest(String sip, Long accountId, String deviceId) {

		this.sip = sip;
		this.accountId = accountId;
		this.deviceId = deviceId;
	}

	public Long getAccountId() {

		return accountId;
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
				", contactId=" + accountId +
				", deviceId=" + deviceId +
				'}';
	}
}
