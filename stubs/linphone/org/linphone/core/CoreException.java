// Stand-in for the linphone SDK's CoreException (only what the app uses).
package org.linphone.core;

public class CoreException extends Exception {

    public CoreException(String message) {

        super(message);
    }
}
