// Stand-in for the linphone SDK's Call (only what the app uses).
package org.linphone.core;

public interface Call {

    enum State {
    }
}
