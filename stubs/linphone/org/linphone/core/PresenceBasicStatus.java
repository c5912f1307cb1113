// Stand-in for the linphone SDK's PresenceBasicStatus (only what the app uses).
package org.linphone.core;

public enum PresenceBasicStatus {

    Open,
    Closed
}
