// Stand-in for the linphone SDK's FriendList (only what the app uses).
package org.linphone.core;

public interface FriendList {
}
