// Stand-in for the linphone SDK's SubscriptionState (only what the app uses).
package org.linphone.core;

public enum SubscriptionState {
}
