/*
 * Holds one chat contact that Jackson and Gson both map under the same lowercase keys, so either
 * library reads and writes the same JSON. An instance is built in one of three ways: the
 * no-argument constructor for deserializers, the constructor with a default for every field, or a
 * Gson LinkedTreeMap of loosely typed values. Identity rests on the id alone: equals and hashCode
 * both ignore every other field. An empty or null username marks the contact as an email chat
 * contact rather than a regular one.
 */
package ch.dalnelin.privatalk.commons.data.contact

import android.text.TextUtils
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap
import com.dalrovia.commons.data.model.entity.Entity
import com.dalrovia.commons.data.model.identifiable.Identifiable
import com.dalrovia.commons.obtain.Obtain
import java.util.Date
import java.util.Objects

@Suppress("unused")
open class Contact : Entity {

    @JsonProperty("accountid")
    @SerializedName("accountid")
    open var accountId: Long? = null

    @JsonProperty("blocked")
    @SerializedName("blocked")
    open var blocked: Boolean = false

    @JsonProperty("datecreated")
    @SerializedName("datecreated")
    open var dateCreated: Date? = null

    @JsonProperty("datemodified")
    @SerializedName("datemodified")
    open var dateModified: Date? = null

    @JsonProperty("last_online")
    @SerializedName("last_online")
    open var lastOnline: Date? = null

    @JsonProperty("username")
    @SerializedName("username")
    open var username: String? = ""

    @JsonProperty("firstname")
    @SerializedName("firstname")
    open var firstName: String? = ""

    @JsonProperty("lastname")
    @SerializedName("lastname")
    open var lastName: String? = ""

    @JsonProperty("email")
    @SerializedName("email")
    open var email: String? = ""

    @JsonProperty("phone")
    @SerializedName("phone")
    open var phone: String? = ""

    @JsonProperty("sip")
    @SerializedName("sip")
    open var sip: String? = ""

    @JsonProperty("blocker")
    @SerializedName("blocker")
    open var statusBlocker: String? = ""

    @JsonProperty("presence")
    @SerializedName("presence")
    open var presence: String? = ""

    @JsonProperty("img128")
    @SerializedName("img128")
    open var img128: String? = ""

    @JsonProperty("img256")
    @SerializedName("img256")
    open var img256: String? = ""

    @JsonProperty("img512")
    @SerializedName("img512")
    open var img512: String? = ""

    // Read through getStatus(); written only with a non-null value through setStatus()
    @JsonProperty("status")
    @SerializedName("status")
    private var status: String? = ""

    @JsonProperty("ptm")
    @SerializedName("ptm")
    open var ptm: String? = ""

    /**
     * Leaves every field at its declared default: empty strings, null dates and accountId, and
     * blocked false.
     */
    @JsonCreator
    constructor()

    /**
     * Every parameter has a default, so callers name only the fields they know. Because accountId
     * is a non-null Long here with default 0, the nullable property is never null on this path.
     */
    @JsonCreator
    constructor(
        @JsonProperty("id") id: Long = 0,
        @JsonProperty("username") username: String? = "",
        @JsonProperty("firstname") firstname: String? = "",
        @JsonProperty("lastname") lastname: String? = "",
        @JsonProperty("accountid") accountId: Long = 0,
        @JsonProperty("email") email: String? = "",
        @JsonProperty("phone") phone: String? = "",
        @JsonProperty("datecreated") dateCreated: Date? = null,
        @JsonProperty("datemodified") dateModified: Date? = null,
        @JsonProperty("sip") sip: String? = "",
        @JsonProperty("blocked") blocked: Boolean = false,
        @JsonProperty("blocker") statusBlocker: String? = "",
        @JsonProperty("presence") presence: String? = "",
        @JsonProperty("img128") img128: String? = "",
        @JsonProperty("img256") img256: String? = "",
        @JsonProperty("img512") img512: String? = "",
        @JsonProperty("last_online") lastOnline: Date? = null,
        @JsonProperty("status") status: String? = "",
        @JsonProperty("ptm") ptm: String? = ""
    ) : super() {

        this.setId(id)

        this.username = username
        this.firstName = firstname
        this.lastName = lastname
        this.accountId = accountId
        this.email = email
        this.phone = phone
        this.dateCreated = dateCreated
        this.dateModified = dateModified
        this.sip = sip
        this.blocked = blocked
        this.statusBlocker = statusBlocker
        this.presence = presence
        this.img128 = img128
        this.img256 = img256
        this.img512 = img512
        this.lastOnline = lastOnline
        this.status = status
        this.ptm = ptm
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(ClassCastException::class)
    constructor(data: LinkedTreeMap<String, Any>) : super(data) {

        // Any?.toString() turns a missing or null entry into the text "null", so these fields, apart
        // from username and the names, are never null on this path. Keys are the serialized names
        // used by the annotations, except the dates, which are read under the property names.
        username = data["username"]?.toString()
        firstName = data["firstname"]?.toString()
        lastName = data["lastname"]?.toString()
        email = data["email"].toString()
        phone = data["phone"].toString()
        sip = data["sip"].toString()
        statusBlocker = data["blocker"].toString()
        presence = data["presence"].toString()
        img128 = data["img128"].toString()
        img256 = data["img256"].toString()
        img512 = data["img512"].toString()
        status = data["status"].toString()
        ptm = data["ptm"].toString()

        // The cast throws when "blocked" is missing or not a Boolean, so the map must carry it.
        blocked = data["blocked"] as Boolean
        // Dates are cast, not parsed, so each entry must already be a Date or be absent; a date
        // held as text throws ClassCastException. Gson's untyped parsing stores JSON numbers as
        // Double, hence the cast and toLong for accountId: 42.0 becomes 42, and a missing entry
        // stays null.
        dateCreated = data["dateCreated"] as Date?
        dateModified = data["dateModified"] as Date?
        lastOnline = data["lastOnline"] as Date?
        accountId = (data["accountid"] as Double?)?.toLong()
    }

    /**
     * Each call returns a new Obtain whose obtain() always yields "contact".
     */
    protected override fun getEntityKind(): Obtain<String> {

        return object : Obtain<String> {

            override fun obtain(): String {

                return "contact"
            }
        }
    }

    /**
     * May return null when a constructor was given a null status.
     */
    open fun getStatus(): String? {

        return status
    }

    /**
     * Takes only a non-null String, so this setter cannot clear the status to null.
     */
    fun setStatus(status: String) {

        this.status = status
    }

    /**
     * Requires the same runtime class, so a Contact and a subclass instance with the same id are
     * unequal. Two Contacts with id 7 but different usernames are equal.
     */
    override fun equals(other: Any?): Boolean {

        if (this === other) {

            return true
        }

        if (other == null || javaClass != other.javaClass) {

            return false
        }

        // The class check above makes this cast succeed; the value is viewed as Identifiable only
        // to read its id.
        val that: Identifiable = other as Contact

        return getId() == that.getId()
    }

    /**
     * Hashes the id alone, matching equals, so equal contacts produce the same hash code in
     * hash-based collections.
     */
    override fun hashCode(): Int {

        return Objects.hash(getId())
    }

    /**
     * True when username is null or empty; for example, a contact built from a map without a
     * "username" entry gets null and counts as an email chat contact.
     */
    open fun isEmailChatContact(): Boolean {

        return TextUtils.isEmpty(username)
    }

    /**
     * Always the exact opposite of isEmailChatContact.
     */
    open fun isRegularChatContact(): Boolean {

        return !isEmailChatContact()
    }

    /**
     * status is printed without quotes, unlike the other text fields, and ptm is not part of the
     * text.
     */
    override fun toString(): String {
        return "Contact{" +
                "id=" + getId() +
                ", username='" + username + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", accountId='" + accountId + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", dateCreated=" + dateCreated +
                ", dateModified=" + dateModified +
                ", sip='" + sip + '\'' +
                ", blocked=" + blocked +
                ", blocker='" + statusBlocker + '\'' +
                ", presence='" + presence + '\'' +
                ", img128='" + img128 + '\'' +
                ", img256='" + img256 + '\'' +
                ", img512='" + img512 + '\'' +
                ", lastOnline=" + lastOnline +
                ", status=" + status +
                '}'
    }
}
