/*
 * Each level method maps to the matching android.util.Log call under the single tag Console, with
 * the text passed through format.
 */
package com.dalrovia.commons.logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Static logging front over android.util.Log; messages with arguments go through String.format.
 */
public final class Console {

    private static final String TAG = "Console";

    private Console() {
    }

    public static void log(String message, Object... args) {

        Log.v(TAG, format(message, args));
    }

    public static void debug(String message, Object... args) {

        Log.d(TAG, format(message, args));
    }

    public static void info(String message, Object... args) {

        Log.i(TAG, format(message, args));
    }

    public static void warning(String message, Object... args) {

        Log.w(TAG, format(message, args));
    }

    public static void warning(Throwable throwable) {

        // Logs the stack trace without any message.
        Log.w(TAG, throwable);
    }

    public static void warning(Throwable throwable, String message, Object... args) {

        Log.w(TAG, format(message, args), throwable);
    }

    public static void error(String message, Object... args) {

        Log.e(TAG, format(message, args));
    }

    /**
     * The message is not formatted, and a Throwable second argument selects this overload over the
     * varargs one.
     */
    public static void error(String message, Throwable throwable) {

        Log.e(TAG, message, throwable);
    }

    public static void error(Throwable throwable) {

        // A null throwable logs the text null.
        Log.e(TAG, throwable == null ? "null" : throwable.getMessage(), throwable);
    }

    private static String format(String message, Object... args) {

        if (message == null) {

            return "null";
        }

        // Without arguments the message is returned as is, so a literal % needs no escaping.
        if (args == null || args.length == 0) {

            return message;
        }

        try {

            // Example: format("Count = %d", "x") throws IllegalFormatConversionException, so the
            // fallback logs Count = %d [x].
            return String.format(message, args);

        } catch (IllegalFormatException e) {

            // A message whose placeholders don't match its arguments is still logged in full.
            return message + " " + Arrays.toString(args);
        }
    }
}
