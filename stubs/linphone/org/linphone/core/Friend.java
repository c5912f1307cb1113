// Stand-in for the linphone SDK's Friend (only what the app uses).
package org.linphone.core;

public interface Friend {
}
