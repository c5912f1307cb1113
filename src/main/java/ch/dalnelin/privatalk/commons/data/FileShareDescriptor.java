/*
 * Holds the metadata of a file shared in a chat, read from JSON by Jackson or Gson;
 * Chat.getFileShareDescriptor builds it from a file-share chat's last message.
 */
package ch.dalnelin.privatalk.commons.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FileShareDescriptor implements Serializable {

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    @JsonProperty("fileshareid")
    @SerializedName("fileshareid")
    private String fileShareId;

    @JsonProperty("key")
    @SerializedName("key")
    private String key;

    @JsonProperty("filename")
    @SerializedName("filename")
    private String filename;

    @JsonProperty("mimetype")
    @SerializedName("mimetype")
    private String mimeType;

    /**
     * A primitive, so it is 0 when the key is absent.
     */
    @JsonProperty("filesize")
    @SerializedName("filesize")
    private long size;

    @JsonCreator
    public FileShareDescriptor() {

    }

    public String getFileShareId() {

        return fileShareId;
    }

    public void setFileShareId(String fileShareId) {

        this.fileShareId = fileShareId;
    }

    public String getKey() {

        return key;
    }

    public void setKey(String key) {

        this.key = key;
    }

    public String getFilename() {

        return filename;
    }

    public void setFilename(String filename) {

        this.filename = filename;
    }

    public String getMimeType() {

        return mimeType;
    }

    public void setMimeType(String mimeType) {

        this.mimeType = mimeType;
    }

    public long getSize() {

        return size;
    }

    public void setSize(long size) {

        this.size = size;
    }
}
