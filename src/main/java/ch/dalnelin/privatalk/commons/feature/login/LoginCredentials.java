/*
 * Holds a username and password, set once in the constructor and read through two getters;
 * LoginData extends it as the login screen's model.
 */
package ch.dalnelin.privatalk.commons.feature.login;

/**
 * A username and password to sign in with.
 */
public class LoginCredentials {

    private final String username;

    private final String password;

    public LoginCredentials(String username, String password) {

        this.username = username;
        this.password = password;
    }

    public String getUsername() {

        return username;
    }

    public String getPassword() {

        return password;
    }
}
