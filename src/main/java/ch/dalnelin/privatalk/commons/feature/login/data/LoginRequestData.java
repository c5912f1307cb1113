/*
 * Request body for login, passing "login" with a null second argument to RequestData. It sends the
 * username and password as given, fixed content flags, and a presence string derived from the
 * value last stored under "PRESENCE" in MemoryStorage.
 */
package ch.dalnelin.privatalk.commons.feature.login.data;

import ch.dalnelin.privatalk.commons.data.PRESENCE;
import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;
import ch.dalnelin.privatalk.commons.util.Util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.dalrovia.commons.data.MemoryStorage;

public class LoginRequestData extends RequestData {

    @JsonProperty("username")
    @SerializedName("username")
    private final String username;

    @JsonProperty("password")
    @SerializedName("password")
    private final String password;

    @JsonProperty("presence")
    @SerializedName("presence")
    private final String presence;

    @JsonProperty("chats")
    @SerializedName("chats")
    private final boolean chats;

    @JsonProperty("contacts")
    @SerializedName("contacts")
    private final boolean contacts;

    @JsonProperty("messages")
    @SerializedName("messages")
    private final boolean messages;

    @JsonProperty("pagedmessages")
    @SerializedName("pagedmessages")
    private final boolean pagedMessages;

    public LoginRequestData(String username, String password) {

        super("login", null);

        // These flags are the same for every instance: chats, contacts and messages are false, and
        // pagedmessages is true.
        this.chats = false;
        this.contacts = false;
        this.messages = false;
        this.pagedMessages = true;
        // access is inherited from RequestData rather than declared here, and is set to
        // RequestData's ACCESS_TOKEN_DEFAULT.
        this.access = ACCESS_TOKEN_DEFAULT;
        this.username = username;
        this.password = password;

        // The cast assumes the stored value is an Integer; a value of any other type throws
        // ClassCastException here.
        Integer presenceInt = (Integer) MemoryStorage.INSTANCE.get("PRESENCE");

        if (presenceInt != null) {

            this.presence = Util.restParamStringFromPresenceActivityType(PRESENCE.get(presenceInt));

        } else {

            // When nothing is stored, presence falls back to PRESENCE.Online before it is
            // converted to the REST parameter string.
            this.presence = Util.restParamStringFromPresenceActivityType(PRESENCE.Online);
        }
    }

    public String getPassword() {
        return password;
    }

    public String getPresence() {
        return presence;
    }

    public String getUsername() {
        return username;
    }

    public boolean isChats() {
        return chats;
    }

    public boolean isContacts() {
        return contacts;
    }

    public boolean isMessages() {
        return messages;
    }

    public boolean isPagedMessages() {
        return pagedMessages;
    }
}
