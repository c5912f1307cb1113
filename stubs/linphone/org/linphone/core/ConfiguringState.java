// Stand-in for the linphone SDK's ConfiguringState (only what the app uses).
package org.linphone.core;

public enum ConfiguringState {
}
