/*
 * Holds the chats and contacts from one poll, read by Gson or Jackson under the keys "chats" and
 * "contacts". User.add merges both lists into its own queues.
 */
package ch.dalnelin.privatalk.commons.data;

import ch.dalnelin.privatalk.commons.data.contact.Contact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PolledData implements Serializable {

    @SerializedName("chats")
    @JsonProperty("chats")
    protected CopyOnWriteArrayList<ChatWithMessages> chats = new CopyOnWriteArrayList<>();

    @SerializedName("contacts")
    @JsonProperty("contacts")
    protected CopyOnWriteArrayList<Contact> contacts = new CopyOnWriteArrayList<>();

    @JsonCreator
    public PolledData() {
    }

    /**
     * Returns a new LinkedList holding the current elements, so callers can change the result
     * without touching the copy-on-write list behind it.
     */
    public List<ChatWithMessages> getChats() {

        return new LinkedList<>(chats);
    }

    public List<Contact> getContacts() {

        return new LinkedList<>(contacts);
    }
}
