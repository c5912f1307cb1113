/*
 * Converts values to strings and back. The three fromString overloads differ only in how the
 * target is described: as DataInfo, as a Class, or as a reflective Type. A Companion singleton
 * reached through COMPANION holds a process-wide debug flag.
 */
package com.dalrovia.commons.persistance.base;

import annotations.NotNull;
import annotations.Nullable;

import com.dalrovia.commons.persistance.DataInfo;

import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicBoolean;

public interface Converter {

    @Nullable
    <T> String toString(T value);

    @Nullable
    <T> T fromString(@Nullable String value, @Nullable DataInfo dataInfo);

    @Nullable
    <T> T fromString(@Nullable String value, @Nullable Class<T> type);

    @Nullable
    <T> T fromString(@Nullable String value, @Nullable Type type);

    @NotNull
    Companion COMPANION = Converter.Companion.INSTANCE;

    final class Companion {

        static final Companion INSTANCE = new Companion();

        /**
         * An AtomicBoolean lets any thread flip and read the flag without locking; it starts as
         * false.
         */
        @NotNull
        private static final AtomicBoolean DEBUG = new AtomicBoolean();

        private Companion() {
        }

        @NotNull
        public final AtomicBoolean getDEBUG() {

            return Companion.DEBUG;
        }
    }
}
