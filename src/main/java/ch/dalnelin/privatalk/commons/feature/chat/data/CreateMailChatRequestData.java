/*
 * Immutable request that starts a chat by inviting phonebook entries, carrying the inviting sip,
 * the device, a language, the PhonebookInvitee list and a pending id. The super call fixes the
 * "chats"/"invitemobile" pair, and Jackson or Gson writes each field under its annotated key, with
 * the invitees as a nested array of objects.
 */
package ch.dalnelin.privatalk.commons.feature.chat.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

public class CreateMailChatRequestData extends RequestData {

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;
    @JsonProperty("invites")
    @SerializedName("invites")
    private final List<PhonebookInvitee> invites;
    @JsonProperty("deviceid")
    @SerializedName("deviceid")
    private final String deviceId;
    @JsonProperty("language")
    @SerializedName("language")
    private final String language;
    @JsonProperty("pendingid")
    @SerializedName("pendingid")
    private final String pendingId;

    public CreateMailChatRequestData(String sip, String deviceId, String language,
            List<PhonebookInvitee> invites, UUID pendingId) {

        super("chats", "invitemobile");

        this.sip = sip;
        // The list is kept by reference, so entries the caller adds or changes later appear in the
        // serialized request.
        this.invites = invites;
        this.deviceId = deviceId;
        this.language = language;
        // A null pendingId throws NullPointerException; the UUID is stored as its 36-character
        // text form.
        this.pendingId = pendingId.toString();
    }

    public String getSip() {
        return sip;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLanguage() {
        return language;
    }

    public List<PhonebookInvitee> getInvites() {
        return invites;
    }
}
