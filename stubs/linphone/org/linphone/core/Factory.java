// Stand-in for the linphone SDK's Factory.
package org.linphone.core;

import android.content.Context;

public final class Factory {

    private static final Factory INSTANCE = new Factory();

    private Factory() {
    }

    public static Factory instance() {

        return INSTANCE;
    }

    public Core createCore(String configPath, String factoryConfigPath, Context context) {

        return new Core(context);
    }

    /**
     * Returns null when the text is not a sip: or sips: URI.
     */
    public Address createAddress(String address) {

        return Address.parse(address);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1,
                                   String realm, String domain) {

        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }
}
