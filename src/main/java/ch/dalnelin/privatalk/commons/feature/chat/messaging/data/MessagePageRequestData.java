/*
 * Request body that shares the ("messages", "list") pair with MessageListRequestData and adds
 * startid and limit for paging. It has three constructors: one with no start id, one with a given
 * start id, and one with a start id plus an explicit limit. The first two keep the default page
 * size.
 */
package ch.dalnelin.privatalk.commons.feature.chat.messaging.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class MessagePageRequestData extends RequestData {

    /**
     * The limit initializer reads this value each time an object is built, so assigning it changes
     * the limit of later requests only.
     */
    public static int DEFAULT_PAGE_SIZE = 100;

    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("chatid")
    @SerializedName("chatid")
    private final Long chatId;

    @JsonProperty("startid")
    @SerializedName("startid")
    private final Long startId;

    @JsonProperty("limit")
    @SerializedName("limit")
    private int limit = DEFAULT_PAGE_SIZE;

    public MessagePageRequestData(Long chatId, String sip) {

        super("messages", "list");

        this.sip = sip;
        this.chatId = chatId;
        this.startId = null;
    }

    public MessagePageRequestData(Long chatId, String sip, Long startId) {

        super("messages", "list");

        this.sip = sip;
        this.chatId = chatId;
        this.startId = startId;
    }

    /**
     * The limit is unboxed on assignment, so passing null throws NullPointerException.
     */
    public MessagePageRequestData(Long chatId, String sip, Long startId, Integer limit) {

        super("messages", "list");

        this.sip = sip;
        this.limit = limit;
        this.chatId = chatId;
        this.startId = startId;
    }

    public Long getChatId() {
        return chatId;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getSip() {
        return sip;
    }
}
