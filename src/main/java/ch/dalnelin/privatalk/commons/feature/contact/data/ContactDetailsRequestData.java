/*
 * Request body asking for one contact's details with action "details"; unlike the delete and block
 * requests it carries no device id.
 */
package ch.dalnelin.privatalk.commons.feature.contact.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactDetailsRequestData extends RequestData {

    @SerializedName("sip")
    @JsonProperty("sip")
    private final String sip;

    /**
     * Sent under key "id"; ContactsService.details answers with a single Contact.
     */
    @SerializedName("id")
    @JsonProperty("id")
    private final String contactId;

    public ContactDetailsRequestData(String sip, String contactId) {

        super("contacts", "details");

        this.sip = sip;
        this.contactId = contactId;
    }

    public String getContactId() {

        return contactId;
    }

    public String getSip() {

        return sip;
    }
}
