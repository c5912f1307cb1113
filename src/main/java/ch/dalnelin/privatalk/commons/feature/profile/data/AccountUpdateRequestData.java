/*
 * Request body for the accounts/update operation. The account's sip is fixed at construction, and
 * every other field starts null, to be filled through setters with only the values that should
 * change.
 */
package ch.dalnelin.privatalk.commons.feature.profile.data;

import ch.dalnelin.privatalk.commons.rest.data.request.RequestData;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class AccountUpdateRequestData extends RequestData {

    /**
     * Final: the sip identifies which account is updated and cannot change after construction.
     */
    @JsonProperty("sip")
    @SerializedName("sip")
    private final String sip;

    @JsonProperty("firstname")
    @SerializedName("firstname")
    private String firstName;

    @JsonProperty("lastname")
    @SerializedName("lastname")
    private String lastName;

    @JsonProperty("email")
    @SerializedName("email")
    private String email;

    @JsonProperty("phone")
    @SerializedName("phone")
    private String phone;

    /**
     * Held as a String, so numeric lifetimes must be converted before they are set.
     */
    @JsonProperty("msglifetime")
    @SerializedName("msglifetime")
    private String messageLifeTime;

    @JsonProperty("presence")
    @SerializedName("presence")
    private String presence;

    public AccountUpdateRequestData(String sip) {

        super("accounts", "update");

        this.sip = sip;

        // With Gson's default settings, null fields are left out of the JSON. A request where only
        // setEmail was called therefore sends sip and email, plus whatever RequestData
        // contributes.
        firstName = null;
        lastName = null;
        email = null;
        phone = null;
        messageLifeTime = null;
        presence = null;
    }

    public String getSip() {
        return sip;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getMessageLifeTime() {
        return messageLifeTime;
    }

    public String getPresence() {
        return presence;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Takes text; for example, String.valueOf(3600L) would pass "3600".
     */
    public void setMessageLifeTime(String messageLifeTime) {
        this.messageLifeTime = messageLifeTime;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }
}
