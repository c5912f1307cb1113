/*
 * Process-wide holder of one mutable chat id in an AtomicLong, which starts at 0 and can be read
 * and updated from any thread.
 */
package ch.dalnelin.privatalk.fcm;

import annotations.FieldKeep;

import java.util.concurrent.atomic.AtomicLong;

public final class SekurFcmServiceInbox {

    @FieldKeep
    public static final SekurFcmServiceInbox INSTANCE = new SekurFcmServiceInbox();

    @FieldKeep
    private static final AtomicLong chatId = new AtomicLong();

    private SekurFcmServiceInbox() {
    }

    /**
     * Returns the shared instance itself, so callers update it in place rather than replacing it.
     */
    @FieldKeep
    public static AtomicLong getChatId() {

        return chatId;
    }
}
