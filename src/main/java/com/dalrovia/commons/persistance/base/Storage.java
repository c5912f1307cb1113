/*
 * Typed key-value storage for values of T, with initialization, shutdown and termination lifecycle
 * hooks. Writes and deletes report a boolean outcome, count returns the entry total directly, and
 * get and contains answer through an OnObtain callback.
 */
package com.dalrovia.commons.persistance.base;

import annotations.NotNull;
import annotations.Nullable;

import com.dalrovia.commons.lifecycle.initialization.InitializationWithContext;
import com.dalrovia.commons.lifecycle.shutdown.ShutdownSynchronized;
import com.dalrovia.commons.lifecycle.termination.TerminationSynchronized;
import com.dalrovia.commons.obtain.OnObtain;

public interface Storage<T> extends ShutdownSynchronized, TerminationSynchronized, InitializationWithContext {

    boolean put(@Nullable String key, T value);

    void get(@Nullable String key, @NotNull OnObtain<T> onObtain);

    long count();

    boolean deleteAll();

    boolean delete(@Nullable String key);

    void contains(@Nullable String key, @NotNull OnObtain<Boolean> onObtain);
}
