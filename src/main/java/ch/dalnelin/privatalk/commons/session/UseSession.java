/*
 * Keeps one process-wide AtomicInteger behind a singleton; the counter is static, so every caller
 * of getCURRENT shares it, and SIPListenerImpl resets it to zero.
 */
package ch.dalnelin.privatalk.commons.session;

import annotations.FieldKeep;

import java.util.concurrent.atomic.AtomicInteger;

public final class UseSession {

    @FieldKeep
    public static final UseSession INSTANCE = new UseSession();

    @FieldKeep
    private static final AtomicInteger CURRENT = new AtomicInteger();

    private UseSession() {}

    @FieldKeep
    public final AtomicInteger getCURRENT() {

        return CURRENT;
    }
}
