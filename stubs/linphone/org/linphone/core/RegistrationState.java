// Stand-in for the linphone SDK's RegistrationState (only what the app uses).
package org.linphone.core;

public enum RegistrationState {

    None,
    Progress,
    Ok,
    Cleared,
    Failed
}
