/*
 * Wraps a phonebook entry so it can act as a chat Contact. Most getters read the wrapped entry and
 * return empty strings, null or fixed values for fields a phonebook lacks. The name and avatar
 * present at construction are copied into fixName and fixAvatar, which getLastName and getImg128
 * return when the wrapped entry is null. Equality, hashing and getUsername are all built from the
 * last name, the first email and the first phone.
 */
package ch.dalnelin.privatalk.commons.data.contact;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.CONTACT_STATUS;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class PhonebookContact extends Contact {

    /**
     * Wrapped entry, serialized under the key "contact" by both Jackson and Gson; getters that
     * check it for null fall back to the fields below or to empty values.
     */
    @JsonProperty("contact")
    @SerializedName("contact")
    private final com.dalrovia.commons.phonebook.PhonebookContact contact;

    /**
     * Name copied from the wrapped entry at construction; getLastName returns it only when contact
     * is null.
     */
    @SerializedName("fixName")
    private String fixName = "";

    /**
     * Avatar copied at construction; getImg128, and through it getImg256 and getImg512, return its
     * string form only when contact is null.
     */
    @SerializedName("fixAvatar")
    private Uri fixAvatar = null;

    @Nullable
    @Override
    public Long getId() {

        if (contact == null) {

            return null;
        }

        return contact.getId();
    }

    @JsonCreator
    public PhonebookContact(

            @JsonProperty("contact")
            com.dalrovia.commons.phonebook.PhonebookContact contact) {

        this.contact = contact;

        // contact must already be assigned here, because getLastName reads it and with contact
        // still null would return the empty fixName default.
        fixName = getLastName();
        // Dereferences contact, so a null entry throws NullPointerException during construction.
        fixAvatar = contact.getAvatar();
    }

    @Override
    public boolean equals(Object obj) {

        // Two phonebook contacts are equal when last name, first email and first phone concatenate
        // to the same string; for example "Ann", "" and "123" give "Ann123". Other types are left
        // to Contact.equals.
        if (obj instanceof PhonebookContact) {

            String referenceName = this.getLastName();
            String referenceEmail = this.getEmail();
            String referencePhone = this.getPhone();

            String compareName = ((PhonebookContact) obj).getLastName();
            String compareEmail = ((PhonebookContact) obj).getEmail();
            String comparePhone = ((PhonebookContact) obj).getPhone();

            String identifier = referenceName + referenceEmail + referencePhone;
            String compareIdentifier = compareName + compareEmail + comparePhone;

            return identifier.equals(compareIdentifier);
        }

        return super.equals(obj);
    }

    @Override
    public boolean isRegularChatContact() {

        return true;
    }

    @Override
    public boolean isEmailChatContact() {

        return false;
    }

    /**
     * Same value as getId: the entry's id, or null when there is no entry.
     */
    @Override
    public Long getAccountId() {

        if (contact == null) {

            return null;
        }

        return contact.getId();
    }

    @Override
    public boolean getBlocked() {

        return false;
    }

    @Override
    public Date getDateCreated() {

        return null;
    }

    @Override
    public Date getDateModified() {

        return null;
    }

    @NonNull
    @Override
    public String getEmail() {

        if (contact == null) {

            return "";
        }

        List<String> emails = contact.getEmail();

        // A null email list throws NullPointerException here instead of reaching isEmpty; an empty
        // list yields "".
        Objects.requireNonNull(emails);

        if (!emails.isEmpty()) {

            return contact.getEmail().get(0);
        }

        return "";
    }

    /**
     * Returns the wrapped entry's whole email list, whereas getEmail yields only its first
     * element.
     */
    public List<String> getEmails() {

        return contact.getEmail();
    }

    @NonNull
    @Override
    public String getFirstName() {

        return "";
    }

    @NonNull
    @Override
    public String getImg128() {

        // Without an entry the copied avatar is used. With an entry only the entry's current
        // avatar counts. Either way, no avatar gives "".
        if (contact == null) {

            if (fixAvatar != null) {

                return fixAvatar.toString();
            }

            return "";
        }

        Uri avatar = contact.getAvatar();

        if (avatar != null) {

            return avatar.toString();
        }

        return "";
    }

    @NonNull
    @Override
    public String getImg256() {

        // All three image sizes resolve to the same avatar URI string.
        return getImg128();
    }

    @NonNull
    @Override
    public String getImg512() {

        return getImg128();
    }

    @NonNull
    @Override
    public String getLastName() {

        if (contact == null) {

            return fixName;
        }

        String result = contact.getName();

        // A null name from the entry throws NullPointerException rather than breaking the @NonNull
        // return.
        Objects.requireNonNull(result);

        return result;
    }

    @Override
    public Date getLastOnline() {

        return null;
    }

    @NonNull
    @Override
    public String getPhone() {

        if (contact == null) {

            return "";
        }

        List<String> phones = contact.getPhone();

        // Same rule as getEmail: a null list throws, and an empty list gives "".
        Objects.requireNonNull(phones);

        if (!phones.isEmpty()) {

            return contact.getPhone().get(0);
        }

        return "";
    }

    public List<String> getPhones() {

        return contact.getPhone();
    }

    @NonNull
    @Override
    public String getPresence() {

        return "";
    }

    @NonNull
    @Override
    public String getPtm() {

        return "";
    }

    @NonNull
    @Override
    public String getSip() {

        return "";
    }

    @Override
    public String getStatus() {

        // Phonebook contacts always report the Accepted status.
        return CONTACT_STATUS.Accepted.getStatus();
    }

    @NonNull
    @Override
    public String getStatusBlocker() {

        return "";
    }

    @NonNull
    @Override
    public String getUsername() {

        // Tries email first, then phone, then last name; with email "" and phone "123" the result
        // is "123".
        if (TextUtils.isEmpty(getEmail())) {

            if (TextUtils.isEmpty(getPhone())) {

                return getLastName();
            }

            return getPhone();
        }

        return getEmail();
    }

    @Override
    public int hashCode() {

        // Hashes the same concatenation that equals compares, so equal phonebook contacts get
        // equal hashes.
        return (getLastName() + getEmail() + getPhone()).hashCode();
    }

    public PendingContact toPendingContact() {

        // Arguments are positional: email, last name, the username chosen by getUsername, then
        // phone.
        return new PendingContact(getEmail(), getLastName(), getUsername(), getPhone());
    }
}
