// Stand-in for the linphone SDK's VersionUpdateCheckResult (only what the app uses).
package org.linphone.core;

public enum VersionUpdateCheckResult {
}
