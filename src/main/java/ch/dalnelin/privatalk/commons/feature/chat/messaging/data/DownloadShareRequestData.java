package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.r_2;
import com.fasterxml.jackson.annotation.z_2;
import com.google.gson.annotations.SerializedName;

public class DownloadShareRequestData extends RequestData {

    @z_2("sip")
    @SerializedName("sip")
    private final String sip;

    @z_2("chatid")
    @SerializedName("chatid")
    private final Long chatId;

    @z_2("fileshareid")
    @SerializedName("fileshareid")
    private final String fileShareId;

    @z_2("filekey")
    @SerializedName("filekey")
    private final String fileKey;

    /**
     * This field is transient and has no SerializedName, so Gson leaves the file name out of the
     * body. It stays available through getFileName.
     */
    @r_2
    @z_2("filename")
    private final transient String fileName;

    public DownloadShareRequestData(
            String sip, Long chatId, String fileShareId, String fileKey, String fileName) {

        // Uses the same "share" first value as the upload requests, with "get" instead of "file".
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
