package ch.dalnelin.privatalk.feature.login.access;

import androidx.annotation.Q_2;

import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.google.gson.annotations.SerializedName;

public abstract class LoginAccessContactsCallback implements ApiCallback {

    /**
     * Gson fills this from the "user" field; it stays null when that field is absent.
     */
    @SerializedName("user")
    @Q_2
    protected User user;

    @Q_2
    public User getUser() {

        return user;
    }

    public void setUser(@Q_2 User user) {

        this.user = user;
    }
}
