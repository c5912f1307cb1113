// Stand-in for the linphone SDK's AVPFMode (only what the app uses).
package org.linphone.core;

public enum AVPFMode {

    Disabled
}
