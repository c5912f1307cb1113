/*
 * Request body for listing contacts with action "list"; its only field is the sip string, and
 * ContactsService.list answers it with a List of Contact.
 */
package ch.dalnelin.privatalk.commons.feature.contact.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactListRequestData extends RequestData {

    @SerializedName("sip")
    @JsonProperty("sip")
    private final String sip;

    public ContactListRequestData(String sip) {

        super("contacts", "list");

        this.sip = sip;
    }

    public String getSip() {

        return sip;
    }
}
