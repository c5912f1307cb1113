package ch.dalnelin.privatalk.commons.feature.login.data;

import ch.dalnelin.privatalk.commons.feature.login.LoginCredentials;

/**
 * The login screen's model: the credentials typed in.
 */
public class LoginData extends LoginCredentials {

    public LoginData(String username, String password) {

        super(username, password);
    }
}
