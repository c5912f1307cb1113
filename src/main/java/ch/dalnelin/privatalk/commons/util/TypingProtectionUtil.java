/*
 * Keeps one process-wide timestamp of the last reported typing. It answers whether that timestamp
 * falls within the last three seconds, and uses an AtomicLong so any thread can update or read it.
 */
package ch.dalnelin.privatalk.commons.util;

import annotations.FieldKeep;

import java.util.concurrent.atomic.AtomicLong;

import methodkeep.MethodKeep;

public final class TypingProtectionUtil {

    private static final long TYPING_PROTECTION_DURATION = 3000; // 3 seconds
    @FieldKeep
    public static final TypingProtectionUtil INSTANCE = new TypingProtectionUtil();
    @FieldKeep
    private static final AtomicLong globalLastTypingTime = new AtomicLong(0); // thread-safe

    private TypingProtectionUtil() {
    }

    @MethodKeep
    public static boolean isUserActivelyTyping() {

        // The start value 0 makes this false until updateTypingTime is first called, because the
        // current time is far past 3000 ms.
        return System.currentTimeMillis() - globalLastTypingTime.get() < TYPING_PROTECTION_DURATION;
    }

    @MethodKeep
    public static void updateTypingTime() {

        globalLastTypingTime.set(System.currentTimeMillis());
    }
}
