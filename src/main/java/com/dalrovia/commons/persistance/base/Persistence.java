/*
 * Synchronous persistence contract keyed by K that combines the pull, push, deletion and
 * containment interfaces under one log TAG.
 */
package com.dalrovia.commons.persistance.base;

import annotations.NotNull;

import com.dalrovia.commons.contain.Contain;
import com.dalrovia.commons.destruction.delete.Deletion;
import com.dalrovia.commons.direction.Pull;
import com.dalrovia.commons.direction.Push;

public interface Persistence<K> extends Pull<K>, Push<K>, Deletion<K>, Contain<K> {

    @NotNull
    String TAG = "PERSISTENCE ::";

    @NotNull
    Companion COMPANION = Persistence.Companion.INSTANCE;

    /**
     * Companion repeats TAG as a public static field and exposes one shared instance through
     * COMPANION; its private constructor keeps INSTANCE the only instance.
     */
    final class Companion {

        @NotNull
        public static final String TAG = Persistence.TAG;

        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }
}
