/*
 * Immutable body that deletes every chat for a sip on one device, written as "sip" and "deviceid",
 * with a toString for logging.
 */
package ch.dalnelin.privatalk.commons.feature.chat.impl;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class DeleteAllChatsRequest {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;
    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    public DeleteAllChatsRequest(String sip, String deviceId) {

        this.sip = sip;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {

        return deviceId;
    }

    public String getSip() {

        return sip;
    }

    @NonNull
    @Override
    public String toString() {

        // The log label is ChatDeleteRequest, the same as for ChatDeleteRequest; the two are told
        // apart in logs by whether chatId appears.
        final StringBuilder sb = new StringBuilder("ChatDeleteRequest{");

        sb.append("sip='").append(sip).append('\'');
        sb.append(", deviceId='").append(deviceId).append('\'');
        sb.append('}');

        return sb.toString();
    }
}
