/*
 * Hands out a new android.util.CloseGuard on every call to create.
 */
package app.guard;

import android.util.CloseGuard;

public final class CloseGuardFactory {

    public static CloseGuard create() {

        return new CloseGuard();
    }
}
