// Stand-in for the linphone SDK's PublishState (only what the app uses).
package org.linphone.core;

public enum PublishState {
}
