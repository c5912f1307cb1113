// Stand-in for the linphone SDK's MediaEncryption (only what the app uses).
package org.linphone.core;

public enum MediaEncryption {

    SRTP
}
