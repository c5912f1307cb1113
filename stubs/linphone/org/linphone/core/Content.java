// Stand-in for the linphone SDK's Content (only what the app uses).
package org.linphone.core;

public interface Content {
}
