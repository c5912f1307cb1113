// Stand-in for the linphone SDK's CallStats (only what the app uses).
package org.linphone.core;

public interface CallStats {
}
