/*
 * Base for outgoing request bodies: each carries a function, an action, an access token and fixed
 * key and sec strings, mapped to the same JSON names for both Jackson and Gson. The token sits in
 * one static shared by all requests, loaded from Storage and replaced through setAccessToken.
 */
package ch.dalnelin.privatalk.commons.rest.data.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.dalrovia.commons.data.Storage;

public abstract class RequestData {

    public static final String ACCESS_TOKEN_DEFAULT = "y4WKKLOjndW4w3MB06Ct+3vLwn3GxhIufg2sJqIuqMX67T6aePNJXcJVyhPqGbVQgZ8dJUP/3Zf3bnWp1i6WQe+5aacbK+1mrBC6W5GwfMp808oM18cSHJsy/JvGv33miJymyoV1Uhwk/GJOX78U0AvuO5CrNmYa8d6ZLEztwdVhb4+ocArSfUkqrY3kEeBb";
    public static final String KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";

    /**
     * Read once when the class loads, with ACCESS_TOKEN_DEFAULT passed to Storage as the default
     * for KEY_ACCESS_TOKEN.
     */
    public static String ACCESS_TOKEN = (String)Storage.INSTANCE.get(KEY_ACCESS_TOKEN, ACCESS_TOKEN_DEFAULT);

    @JsonProperty("action")
    @SerializedName("action")
    private final String action;

    @JsonProperty("function")
    @SerializedName("function")
    private final String function;

    @JsonProperty("access")
    @SerializedName("access")
    protected String access;

    @JsonProperty("key")
    @SerializedName("key")
    private final String key;

    @JsonProperty("sec")
    @SerializedName("sec")
    private final String sec;

    public RequestData(String function, String action) {

        this.action = action;
        this.function = function;
        // Copies the token current at construction, so a request built before setAccessToken keeps
        // the old value unless a subclass overwrites access.
        this.access = ACCESS_TOKEN;
        this.key = "API_KEY_PLACEHOLDER";
        this.sec = "API_SECRET_PLACEHOLDER";
    }

    public static void setAccessToken(String accessToken) {

        ACCESS_TOKEN = accessToken;

        Storage.INSTANCE.put(KEY_ACCESS_TOKEN, ACCESS_TOKEN);
    }

    public String getAccess() {

        return access;
    }

    public String getAction() {

        return action;
    }

    public String getFunction() {

        return function;
    }
}
