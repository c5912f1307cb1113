/*
 * Mutable invitee record taken from the phonebook, holding first and last name, e-mail, SMS number
 * and an optional avatar Uri. It is the element type of the invite lists in the mail and SMS
 * chat-creation requests, where Jackson or Gson writes each field under its annotated key. The
 * setters let a caller adjust an entry after construction, and toString gives a readable dump for
 * logs.
 */
package ch.dalnelin.privatalk.commons.feature.chat.data;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

public class PhonebookInvitee {

    @JsonProperty("email")
    @SerializedName("email")
    private String email;

    @JsonProperty("sms")
    @SerializedName("sms")
    private String sms;

    /**
     * The one field declared nullable; both the constructor and setAvatar accept null for it.
     */
    @JsonProperty("avatar")
    @SerializedName("avatar")
    private Uri avatar;

    @JsonProperty("lastname")
    @SerializedName("lastname")
    private String lastname;

    @JsonProperty("firstname")
    @SerializedName("firstname")
    private String firstname;

    public PhonebookInvitee(@NonNull String firstname, @NonNull String lastname, @NonNull String email,
            @NonNull String sms, @Nullable Uri avatar) {

        this.email = email;
        this.sms = sms;
        this.avatar = avatar;
        this.lastname = lastname;
        this.firstname = firstname;
    }

    @Nullable
    public Uri getAvatar() {
        return avatar;
    }

    public String getEmail() {

        return email;
    }

    public String getFirstname() {

        return firstname;
    }

    public String getLastname() {

        return lastname;
    }

    public String getSms() {

        return sms;
    }

    public void setAvatar(@Nullable Uri avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {

        this.email = email;
    }

    public void setFirstname(String firstname) {

        this.firstname = firstname;
    }

    public void setLastname(String lastname) {

        this.lastname = lastname;
    }

    public void setSms(String sms) {

        this.sms = sms;
    }

    /**
     * String fields are quoted and a null avatar prints as null, e.g.
     * PhonebookInvitee{avatar=null, email='e', sms='s', lastname='l', firstname='f'}.
     */
    @NonNull
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder("PhonebookInvitee{");

        sb.append("avatar=").append(avatar);
        sb.append(", email='").append(email).append('\'');
        sb.append(", sms='").append(sms).append('\'');
        sb.append(", lastname='").append(lastname).append('\'');
        sb.append(", firstname='").append(firstname).append('\'');
        sb.append('}');

        return sb.toString();
    }
}
