// Stand-in for the linphone SDK's AuthInfo.
package org.linphone.core;

/**
 * Unlike the SDK's AuthInfo, no getters or setters.
 */
public final class AuthInfo {

    final String username;
    final String userid;
    final String password;
    final String ha1;
    final String realm;
    final String domain;

    AuthInfo(String username, String userid, String password, String ha1, String realm,
             String domain) {

        this.username = username;
        this.userid = userid;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }
}
