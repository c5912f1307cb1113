/*
 * Holds process-wide feature flags as mutable statics: audio and messaging are on by default, and
 * video and push notifications are off.
 */
package ch.dalnelin.privatalk.commons.feature;

public final class Features {

    public static boolean HAS_VIDEO = false;
    public static boolean HAS_AUDIO = true;
    public static boolean HAS_MESSAGING = true;
    public static boolean HAS_PUSH_NOTIFICATION = false;

    private Features() {
    }
}
