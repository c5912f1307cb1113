/*
 * Immutable request that sets an alias on a chat; Jackson or Gson writes its three fields under
 * the keys in their annotations, so the chat id goes out as a JSON number.
 */
package ch.dalnelin.privatalk.commons.feature.chat.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class AliasChatRequestData extends RequestData {

    @JsonProperty("id")
    @SerializedName("id")
    private final long id;
    @JsonProperty("alias")
    @SerializedName("alias")
    private final String alias;
    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    public AliasChatRequestData(String sip, long id, String alias) {

        // Hands the fixed "chats"/"alias" pair to the RequestData constructor, so every instance
        // carries the same pair whatever the arguments.
        super("chats", "alias");

        this.id = id;
        this.alias = alias;
        this.sip = sip;
    }

    public String getAlias() {

        return alias;
    }

    public long getId() {
        return id;
    }

    public String getSip() {
        return sip;
    }
}
