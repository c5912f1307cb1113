/*
 * Request body tagged with the ("share", "get") pair kept by RequestData. It names a shared file
 * by sip, chat id, share id and file key, under the keys sip, chatid, fileshareid and filekey.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class DownloadShareRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final Long chatId;

    @JsonProperty("fileshareid")
    @SerializedName("fileshareid")
    private final String fileShareId;

    @JsonProperty("filekey")
    @SerializedName("filekey")
    private final String fileKey;

    @JsonIgnore
    @JsonProperty("filename")
    private final transient String fileName;

    public DownloadShareRequestData(
            String sip, Long chatId, String fileShareId, String fileKey, String fileName) {

        super("share", "get");

        this.sip = sip;
        this.chatId = chatId;
        this.fileShareId = fileShareId;
        this.fileKey = fileKey;
        this.fileName = fileName;
    }

    public Long getChatId() {
        return chatId;
    }

    public String getFileKey() {
        return fileKey;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileShareId() {
        return fileShareId;
    }

    public String getSip() {
        return sip;
    }
}
