// Stand-in for the linphone SDK's GlobalState (only what the app uses).
package org.linphone.core;

public enum GlobalState {

    On
}
