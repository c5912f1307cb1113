// Stand-in for the linphone SDK's Event (only what the app uses).
package org.linphone.core;

public interface Event {
}
