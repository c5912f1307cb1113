// Stand-in for the linphone SDK's PresenceActivity (only what the app uses).
package org.linphone.core;

public final class PresenceActivity {

    public enum Type {

        Away,
        Busy,
        Other
    }

    private PresenceActivity() {
    }
}
