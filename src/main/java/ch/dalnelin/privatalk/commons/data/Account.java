/*
 * Represents an account entity that both Jackson and Gson map to the same lowercase JSON keys.
 * Name and sip fields are public and marked @Exposed; email, phone, creation date and the block
 * flag are private behind accessors. getEntityKind gives the base Entity the kind "account".
 */
package ch.dalnelin.privatalk.commons.data;

import annotations.FieldKeep;
import app.nullness.MaybeNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.dalrovia.commons.data.model.entity.Entity;
import com.dalrovia.commons.obtain.Obtain;

import java.util.Date;

import markers.Exposed;

public final class Account extends Entity {

    @JsonProperty("firstname")
    @SerializedName("firstname")
    @Exposed
    @MaybeNull
    public String firstName;

    @JsonProperty("lastname")
    @SerializedName("lastname")
    @Exposed
    @MaybeNull
    public String lastName;

    @JsonProperty("sip")
    @SerializedName("sip")
    @Exposed
    @MaybeNull
    public String sip;

    @JsonProperty("email")
    @SerializedName("email")
    @MaybeNull
    private String email;

    @JsonProperty("phone")
    @SerializedName("phone")
    @MaybeNull
    private String phone;

    @JsonProperty("datecreated")
    @SerializedName("datecreated")
    @MaybeNull
    private Date dateCreated;

    /**
     * A primitive, so it is false when the key is absent.
     */
    @JsonProperty("block")
    @SerializedName("block")
    private boolean isBlocked;

    @JsonCreator
    public Account() {

    }

    /**
     * A null id becomes 0 through setId, so {"id":null} yields an account with id 0; every other
     * argument is stored as given.
     */
    @JsonCreator
    public Account(@MaybeNull
                   @JsonProperty("id") Long id,
                   @MaybeNull
                   @JsonProperty("firstname") String firstName,
                   @MaybeNull
                   @JsonProperty("lastname") String lastName,
                   @MaybeNull
                   @JsonProperty("email") String email,
                   @MaybeNull
                   @JsonProperty("phone") String phone,
                   @MaybeNull
                   @JsonProperty("sip") String sip,
                   @JsonProperty("block") boolean isBlocked,
                   @MaybeNull
                   @JsonProperty("datecreated") Date dateCreated) {

        setId(id != null ? id : 0L);
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.sip = sip;
        this.isBlocked = isBlocked;
        this.dateCreated = dateCreated;
    }

    @MaybeNull
    public String getEmail() {

        return email;
    }

    public void setEmail(@MaybeNull String email) {

        this.email = email;
    }

    @MaybeNull
    public String getPhone() {

        return phone;
    }

    public void setPhone(@MaybeNull String phone) {

        this.phone = phone;
    }

    public boolean isBlocked() {

        return isBlocked;
    }

    public void setBlocked(boolean blocked) {

        isBlocked = blocked;
    }

    /**
     * Returns the same value as isBlocked.
     */
    public boolean getBlocked() {

        return isBlocked;
    }

    @MaybeNull
    public Date getDateCreated() {

        return dateCreated;
    }

    public void setDateCreated(@MaybeNull Date dateCreated) {

        this.dateCreated = dateCreated;
    }

    /**
     * Each call builds a new Obtain that always yields "account".
     */
    @FieldKeep
    @Override
    protected Obtain<String> getEntityKind() {

        return new Obtain<>() {

            @Override
            public String obtain() {

                return "account";
            }
        };
    }
}
