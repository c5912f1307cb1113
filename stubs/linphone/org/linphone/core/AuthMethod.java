// Stand-in for the linphone SDK's AuthMethod (only what the app uses).
package org.linphone.core;

public enum AuthMethod {
}
