/*
 * Holds an account's profile, SIP fields, chats and contacts as read from JSON by Gson or Jackson.
 * The login username and password are kept out of that JSON and out of Java serialization. These
 * credentials live in transient fields backed by a SecureCredentialsHelper, which is created
 * lazily from the application context. The getters fall back to stored values when the fields are
 * empty. The setters update the field at once and queue the storage write on one shared background
 * thread. Chats and contacts sit in blocking queues: add merges PolledData into them, and their
 * getters return copies.
 */
package ch.dalnelin.privatalk.commons.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.contact.Contact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.dalrovia.commons.application.BaseApplication;
import com.dalrovia.commons.logging.Console;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class User implements Serializable {

    @JsonProperty("ptm")
    @SerializedName("ptm")
    private String ptm = "";

    @JsonProperty("access")
    @SerializedName("access")
    protected String access;

    @JsonProperty("id")
    @SerializedName("id")
    protected String accountID = "";

    @JsonProperty("sip")
    @SerializedName("sip")
    protected String sipUsername = "";

    @JsonProperty("sippass")
    @SerializedName("sippass")
    protected String sipPassword = "";

    @JsonProperty("active")
    @SerializedName("active")
    protected String active = "";

    @JsonProperty("email")
    @SerializedName("email")
    protected String email;

    @JsonProperty("firstname")
    @SerializedName("firstname")
    protected String firstName;

    @JsonProperty("img128")
    @SerializedName("img128")
    protected String img128 = "";

    @JsonProperty("img256")
    @SerializedName("img256")
    protected String img256 = "";

    @JsonProperty("img512")
    @SerializedName("img512")
    protected String img512 = "";

    /**
     * Transient, so Gson and Java serialization skip it, and JsonIgnore keeps Jackson away. The
     * value comes from setUsername or from secure storage.
     */
    @JsonIgnore
    @JsonProperty("username")
    protected transient String username;

    @JsonProperty("lastname")
    @SerializedName("lastname")
    protected String lastName = "";

    @JsonIgnore
    @JsonProperty("password")
    protected transient String password;

    @JsonProperty("type")
    @SerializedName("type")
    protected int userType;

    @JsonProperty("phone")
    @SerializedName("phone")
    protected String phone = "";

    @JsonProperty("msglifetime")
    @SerializedName("msglifetime")
    protected long messageLifeTime = 0;

    /**
     * Blocking queues let add and the copying getters run from different threads. Elements keep
     * insertion order.
     */
    @JsonProperty("chats")
    @SerializedName("chats")
    protected LinkedBlockingQueue<ChatWithMessages> chats = new LinkedBlockingQueue<>();

    @JsonProperty("contacts")
    @SerializedName("contacts")
    protected LinkedBlockingQueue<Contact> contacts = new LinkedBlockingQueue<>();

    /**
     * The JSON libraries call the no-arg constructor and so get "online". Java deserialization
     * skips field initializers here, so this is null after it.
     */
    @JsonIgnore
    @JsonProperty("presence")
    protected transient String presence = "online";

    @JsonIgnore
    private transient SecureCredentialsHelper credentialsHelper;

    /**
     * Turns true only once a helper has been built. While false, every credential call tries to
     * create it again.
     */
    @JsonIgnore
    private transient boolean credentialsHelperInitialized = false;

    /**
     * True once a credential field was set here or loaded from storage. It stops the getters from
     * consulting storage again.
     */
    @JsonIgnore
    private transient boolean credentialsLoaded = false;

    // Runs stored credential updates one at a time, in the order they were submitted.
    private static final ExecutorService CREDENTIALS_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Runs for every instance, including each one built by Jackson or Gson. Without an application
     * context the helper stays unset and later credential calls retry.
     */
    @JsonCreator
    public User() {

        initializeCredentialsHelper();
    }

    private void initializeCredentialsHelper() {

        if (!credentialsHelperInitialized) {

            try {

                BaseApplication baseApp = ContextProviderImpl.INSTANCE.getContext();

                if (baseApp != null) {

                    credentialsHelper = new SecureCredentialsHelper(baseApp);
                    credentialsHelperInitialized = true;

                    // Pushes values set before the helper existed into storage, synchronously on
                    // the caller's thread. From the constructor both are still null, so nothing is
                    // written.
                    if (username != null && password != null) {

                        credentialsHelper.setCredentials(username, password);
                    }

                }

            } catch (Exception e) {

                // Creation failure is only logged. The flag stays false, so the next credential
                // call tries again.
                Console.error("Failed to initialize SecureCredentialsHelper", e);
            }
        }
    }

    /**
     * Appends rather than replaces and does no duplicate check. Merging a poll with 2 chats into a
     * user holding 3 leaves 5 chats.
     */
    public void add(@Nullable PolledData polledData) {

        if (polledData != null) {

            if (polledData.getChats() != null) {

                chats.addAll(polledData.getChats());
            }

            if (polledData.getContacts() != null) {

                contacts.addAll(polledData.getContacts());
            }
        }
    }

    public void clearCredentials() {

        // The fields are cleared on the caller's thread. The stored copy is cleared later on the
        // executor, after any writes queued before this call.
        username = null;
        password = null;
        credentialsLoaded = false;

        initializeCredentialsHelper();

        if (credentialsHelper != null) {

            CREDENTIALS_EXECUTOR.execute(() -> {

                credentialsHelper.clearCredentials();

            });
        }
    }

    public String getAccess() {

        return access;
    }

    public String getAccountID() {

        return accountID;
    }

    public List<ChatWithMessages> getChats() {

        return new LinkedList<>(chats);
    }

    public List<Contact> getContacts() {

        return new LinkedList<>(contacts);
    }

    public String getEmail() {

        return email;
    }

    /** @noinspection unused*/
    public String getFirstName() {

        return firstName;
    }

    /** @noinspection unused*/
    public String getImg128() {

        return img128;
    }

    /** @noinspection unused*/
    public String getImg256() {

        return img256;
    }

    /** @noinspection unused*/
    public String getImg512() {

        return img512;
    }

    public String getLastName() {

        return lastName;
    }

    public long getMessageLifeTime() {

        return messageLifeTime;
    }

    /**
     * Consults storage only while nothing is loaded and the field is null. If storage has no
     * password, credentialsLoaded stays false and each later call asks the helper's cache again.
     * Both getters share credentialsLoaded, so once getUsername loads a value, this getter no
     * longer reads storage.
     */
    public String getPassword() {

        if (!credentialsLoaded && password == null) {

            initializeCredentialsHelper();
            if (credentialsHelper != null && credentialsHelper.hasCredentials()) {
                String storedPassword = credentialsHelper.getPassword();
                if (storedPassword != null) {

                    password = storedPassword;
                    credentialsLoaded = true;
                }
            }
        }

        return password;
    }

    /** @noinspection unused*/
    public String getPhone() {

        return phone;
    }

    /** @noinspection unused*/
    public String getPresence() {

        return presence;
    }

    public String getPtm() {

        return ptm;
    }

    /** @noinspection unused*/
    public String getSipPassword() {

        return sipPassword;
    }

    /** @noinspection unused*/
    public String getSipUsername() {

        return sipUsername;
    }

    public int getUserType() {

        return userType;
    }

    /**
     * Same lazy lookup as getPassword. For example, after setPassword("x") sets credentialsLoaded,
     * a null username is returned as null without checking storage.
     */
    public String getUsername() {

        if (!credentialsLoaded && username == null) {

            initializeCredentialsHelper();

            if (credentialsHelper != null && credentialsHelper.hasCredentials()) {

                String storedUsername = credentialsHelper.getUsername();

                if (storedUsername != null) {

                    username = storedUsername;
                    credentialsLoaded = true;
                }
            }
        }

        return username;
    }

    /** @noinspection unused*/
    public boolean isActive() {

        // Only the exact string "1" counts as active; null, "" or "true" all give false.
        return "1".equals(active);
    }

    public void setEmail(String email) {

        this.email = email;
    }

    /** @noinspection unused*/
    public void setFirstName(String firstName) {

        this.firstName = firstName;
    }

    public void setImg128(String img128) {

        this.img128 = img128;
    }

    /** @noinspection unused*/
    public void setImg256(String img256) {

        this.img256 = img256;
    }

    /** @noinspection unused*/
    public void setImg512(String img512) {

        this.img512 = img512;
    }

    /** @noinspection unused*/
    public void setLastName(String lastName) {

        this.lastName = lastName;
    }

    /** @noinspection unused*/
    public void setMessageLifeTime(long messageLifeTime) {

        Console.log("Setting the message lifetime to: %d", messageLifeTime);
        this.messageLifeTime = messageLifeTime;
    }

    public void setPassword(@NonNull String password) {

        // The field and flag are set before queuing, so getPassword returns the new value at once
        // while storage catches up.
        this.password = password;
        this.credentialsLoaded = true;

        initializeCredentialsHelper();
        if (credentialsHelper != null) {

            CREDENTIALS_EXECUTOR.execute(() -> {

                // this.username is read when the task runs, not when it is queued, so a username
                // set in between is used. With no username, updatePassword stores the password
                // only if the helper already caches a username.
                if (this.username != null) {

                    credentialsHelper.setCredentials(this.username, password);

                } else {

                    credentialsHelper.updatePassword(password);
                }

            });
        }
    }

    public void setPhone(String phone) {

        this.phone = phone;
    }

    /** @noinspection unused*/
    public void setPresence(String presence) {

        this.presence = presence;
    }

    public void setPtm(String ptm) {

        this.ptm = ptm;
    }

    /** @noinspection unused*/
    public void setUsername(@NonNull String username) {

        // The field and flag are set first, so getUsername returns the new value at once while the
        // write waits on the executor.
        this.username = username;
        this.credentialsLoaded = true;
        initializeCredentialsHelper();

        if (credentialsHelper != null) {

            CREDENTIALS_EXECUTOR.execute(() -> {

                // this.password is read when the task runs, while username is the value passed to
                // this call. With no password, updateUsername stores the username only if the
                // helper already caches a password.
                if (this.password != null) {

                    credentialsHelper.setCredentials(username, this.password);

                } else {

                    credentialsHelper.updateUsername(username);
                }

            });
        }
    }
}
