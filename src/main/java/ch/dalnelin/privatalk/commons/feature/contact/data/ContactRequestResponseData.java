/*
 * Request body that answers a contact request with action "respond". It sends sip, contact id,
 * account id and a response string, and ContactsService.respond returns a ResponseData for it.
 */
package ch.dalnelin.privatalk.commons.feature.contact.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class ContactRequestResponseData extends RequestData {

    @SerializedName("sip")
    @JsonProperty("sip")
    private final String sip;

    /**
     * The fields are lower-case (contactid, accountid) to match their keys, while the constructor
     * parameters and getters use camel case.
     */
    @SerializedName("contactid")
    @JsonProperty("contactid")
    private final String contactid;

    @SerializedName("accountid")
    @JsonProperty("accountid")
    private final String accountid;

    /**
     * Any String is accepted; the class does not restrict which response values are sent.
     */
    @SerializedName("response")
    @JsonProperty("response")
    private final String response;

    public ContactRequestResponseData(String sip, String contactId, String accountId, String response) {

        super("contacts", "respond");

        this.sip = sip;
        this.contactid = contactId;
        this.accountid = accountId;
        this.response = response;
    }

    public String getAccountId() {

        return accountid;
    }

    public String getContactId() {

        return contactid;
    }

    public String getResponse() {

        return response;
    }

    public String getSip() {

        return sip;
    }
}
