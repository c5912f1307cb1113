// Stand-in for the linphone SDK's EcCalibratorStatus (only what the app uses).
package org.linphone.core;

public enum EcCalibratorStatus {
}
