package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.z_2;
import com.google.gson.annotations.SerializedName;

public class UploadAudioMessageRequestData extends RequestData {

    @z_2("sip")
    @SerializedName("sip")
    private final String sip;

    @z_2("chatid")
    @SerializedName("chatid")
    private final Long chatId;

    @z_2("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;

    @z_2("duration")
    @SerializedName("duration")
    private final Integer duration;

    public UploadAudioMessageRequestData(String sip, Long chatId, String deviceId, Integer duration) {

        // Uses the same "share"/"file" pair as UploadShareRequestData, and the duration field is
        // the only difference. Duration is boxed and may be null.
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
