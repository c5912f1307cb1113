/*
 * Asynchronous counterpart of the persistence contract keyed by K: pull, containment and deletion
 * come in their async forms, while push uses the condition-checking variant.
 */
package com.dalrovia.commons.persistance.base;

import annotations.NotNull;

import com.dalrovia.commons.contain.ContainAsync;
import com.dalrovia.commons.destruction.delete.DeletionAsync;
import com.dalrovia.commons.direction.PullAsync;
import com.dalrovia.commons.direction.PushWithConditionCheck;

public interface PersistenceAsync<K>

        extends PullAsync<K>, ContainAsync<K>, DeletionAsync<K>, PushWithConditionCheck<K> {

    @NotNull
    String TAG = "PERSISTENCE :: ASYNC ::";

    @NotNull
    Companion COMPANION = PersistenceAsync.Companion.INSTANCE;

    /**
     * Same companion pattern as the synchronous contract: TAG is copied as a static field, and the
     * single privately constructed INSTANCE is exposed as COMPANION.
     */
    final class Companion {

        @NotNull
        public static final String TAG = PersistenceAsync.TAG;

        static final Companion INSTANCE = new Companion();

        private Companion() {
        }
    }
}
