/*
 * Request body tagged with the ("share", "file") pair kept by RequestData, carrying only sip,
 * chatid and deviceid. UploadAudioMessageRequestData uses the same pair and adds a duration field
 * to these three.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class UploadShareRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final Long chatId;

    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    public UploadShareRequestData(String sip, Long chatId, String deviceId) {

        super("share", "file");

        this.sip = sip;
        this.chatId = chatId;
        this.deviceId = deviceId;
    }

    public Long getChatId() {
        return chatId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSip() {
        return sip;
    }
}
