// Stand-in for the linphone SDK's CallLog (only what the app uses).
package org.linphone.core;

public interface CallLog {
}
