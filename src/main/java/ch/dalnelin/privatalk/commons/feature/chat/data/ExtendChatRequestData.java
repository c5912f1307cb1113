/*
 * Immutable request that pairs a chat id with a contact id under the "chats"/"extend" routing
 * pair. Both ids are Strings here, so they serialize as JSON strings, unlike the numeric id in
 * AliasChatRequestData.
 */
package ch.dalnelin.privatalk.commons.feature.chat.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ExtendChatRequestData extends RequestData {

    @JsonProperty("id")
    @SerializedName("id")
    private final String id;
    @JsonProperty("contactid")
    @SerializedName("contactid")
    private final String contactid;
    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    public ExtendChatRequestData(String sip, String id, String contactid) {

        // The pair is fixed for every instance, whatever arguments are passed.
        super("chats", "extend");

        this.id = id;
        this.contactid = contactid;
        this.sip = sip;
    }

    public String getContactid() {
        return contactid;
    }

    public String getId() {
        return id;
    }

    public String getSip() {
        return sip;
    }
}
