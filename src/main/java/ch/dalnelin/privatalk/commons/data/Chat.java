/*
 * Holds a chat summary that Jackson or Gson fills from JSON. lastMessage is typed Object because
 * the fileShare flag decides how to read it. getLastMessage gives text only for ordinary chats,
 * and getFileShareDescriptor parses it only for file shares. Fields are protected so
 * ChatWithMessages can copy them.
 */
package ch.dalnelin.privatalk.commons.data;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dalrovia.commons.data.model.entity.Entity;
import com.dalrovia.commons.obtain.Obtain;

import java.util.Date;

public class Chat extends Entity {

    @JsonProperty("owner")
    @SerializedName("owner")
    protected Long owner;

    @JsonProperty("fullnames")
    @SerializedName("fullnames")
    protected String fullnames;

    @JsonProperty("accountids")
    @SerializedName("accountids")
    protected String accountids;

    @JsonProperty("sips")
    @SerializedName("sips")
    protected String sips;

    @JsonProperty("contactids")
    @SerializedName("contactids")
    protected String contactIds;

    @JsonProperty("alias")
    @SerializedName("alias")
    protected String alias;

    /**
     * Read by getLastMessage when fileShare is false and by getFileShareDescriptor when it is
     * true.
     */
    @JsonProperty("lastmessage")
    @SerializedName("lastmessage")
    protected Object lastMessage;

    /**
     * Gson reads "lastmessagedate" or the alternate "lastmessagetime" and writes
     * "lastmessagedate"; Jackson uses only "lastmessagetime".
     */
    @JsonProperty("lastmessagetime")
    @SerializedName(value = "lastmessagedate", alternate = {"lastmessagetime"})
    protected Date lastMessageTime;

    @JsonProperty("lastmessageid")
    @SerializedName("lastmessageid")
    protected Long lastMessageId;

    /**
     * The key is the last message's sender, stored under the name accountId.
     */
    @JsonProperty("lastmessagesender")
    @SerializedName("lastmessagesender")
    protected Long accountId;

    @JsonProperty("fileshare")
    @SerializedName("fileshare")
    protected boolean fileShare;

    @JsonProperty("datecreated")
    @SerializedName("datecreated")
    protected Date dateCreated;

    @JsonCreator
    public Chat() {

    }

    public String getContactIds() {

        return contactIds;
    }

    public String getAlias() {

        return alias;
    }

    /**
     * Returns null for file shares and for a missing message, returns strings unchanged, and
     * converts any other value with toString, so the number 42 becomes "42".
     */
    public String getLastMessage() {

        if (fileShare) {

            return null;
        }

        if (lastMessage == null) {

            return null;
        }

        if (lastMessage instanceof String) {

            return (String) lastMessage;
        }

        return lastMessage.toString();
    }

    public Date getLastMessageTime() {

        return lastMessageTime;
    }

    public Long getLastMessageId() {

        return lastMessageId;
    }

    public Long getAccountId() {

        return accountId;
    }

    public String getSips() {

        return sips;
    }

    public Date getDateCreated() {

        return dateCreated;
    }

    public boolean isFileShare() {

        return fileShare;
    }

    @JsonIgnore
    public FileShareDescriptor getFileShareDescriptor() {

        if (!fileShare) {

            return null;
        }

        // Any parse error returns null, and so does a null lastMessage: its toString throws inside
        // the try, and the catch returns null.
        try {

            if (lastMessage instanceof String lastMessageString) {

                return new Gson().fromJson(lastMessageString, FileShareDescriptor.class);
            }

            return new Gson().fromJson(lastMessage.toString(), FileShareDescriptor.class);

        } catch (Exception e) {

            return null;
        }
    }

    @Override
    @NonNull
    protected Obtain<String> getEntityKind() {

        return (Obtain<String>) () -> "chat";
    }

    /**
     * alias is not included in the output.
     */
    @NonNull
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("Chat{");
        sb.append("id=").append(getId());
        sb.append(", contactIds='").append(contactIds).append('\'');
        sb.append(", lastMessage=").append(lastMessage);
        sb.append(", lastMessageTime=").append(lastMessageTime);
        sb.append(", lastMessageId=").append(lastMessageId);
        sb.append(", accountId=").append(accountId);
        sb.append(", fileShare=").append(fileShare);
        sb.append(", dateCreated=").append(dateCreated);
        sb.append(", sips=").append(sips);
        sb.append(", owner=").append(owner);
        sb.append(", fullnames=").append(fullnames);
        sb.append(", accountids=").append(accountids);
        sb.append(", contactids=").append(contactIds);
        sb.append('}');

        return sb.toString();
    }

    public Long getOwner() {

        return owner;
    }

    public void setOwner(Long owner) {

        this.owner = owner;
    }

    public String getFullnames() {

        return fullnames;
    }

    public void setFullnames(String fullnames) {

        this.fullnames = fullnames;
    }

    public String getAccountids() {

        return accountids;
    }

    public void setAccountids(String accountids) {

        this.accountids = accountids;
    }

    public void setSips(String sips) {

        this.sips = sips;
    }

    public void setAlias(String alias) {

        this.alias = alias;
    }
}
