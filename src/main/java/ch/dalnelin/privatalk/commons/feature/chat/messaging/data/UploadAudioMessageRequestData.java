/*
 * Request body tagged with the ("share", "file") pair kept by RequestData, the same pair
 * UploadShareRequestData uses. It carries sip, chatid and deviceid plus a duration. The duration
 * is stored as the boxed Integer passed in, with no check on its value.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class UploadAudioMessageRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final Long chatId;

    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    @JsonProperty("duration")
    @SerializedName("duration")
    private final Integer duration;

    public UploadAudioMessageRequestData(String sip, Long chatId, String deviceId, Integer duration) {

        super("share", "file");

        this.sip = sip;
        this.chatId = chatId;
        this.deviceId = deviceId;
        this.duration = duration;
    }

    public Long getChatId() {
        return chatId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getSip() {
        return sip;
    }
}
