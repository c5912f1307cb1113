/*
 * Holds the user that Gson fills from the "user" field of a response, for callbacks that extend
 * this base and implement ApiCallback; the user may be null.
 */
package ch.dalnelin.privatalk.feature.login.access;

import androidx.annotation.Nullable;

import ch.dalnelin.privatalk.commons.data.User;
import ch.dalnelin.privatalk.commons.rest.executor.ApiCallback;

import com.google.gson.annotations.SerializedName;

public abstract class LoginAccessContactsCallback implements ApiCallback {

    @SerializedName("user")
    @Nullable
    protected User user;

    @Nullable
    public User getUser() {

        return user;
    }

    public void setUser(@Nullable User user) {

        this.user = user;
    }
}
