// Stand-in for the linphone SDK's InfoMessage (only what the app uses).
package org.linphone.core;

public interface InfoMessage {
}
