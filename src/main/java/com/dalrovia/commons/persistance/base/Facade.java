/*
 * Key-value facade with lifecycle hooks inherited for initialization with a context, shutdown and
 * termination. Writes and deletes return a boolean outcome, and count returns its total directly.
 * Reads and contains deliver their answers through OnObtain callbacks rather than return values.
 */
package com.dalrovia.commons.persistance.base;

import annotations.NotNull;
import annotations.Nullable;

import com.dalrovia.commons.lifecycle.initialization.InitializationWithContext;
import com.dalrovia.commons.lifecycle.shutdown.ShutdownSynchronized;
import com.dalrovia.commons.lifecycle.termination.TerminationSynchronized;
import com.dalrovia.commons.obtain.OnObtain;

import java.lang.reflect.Type;

public interface Facade

        extends ShutdownSynchronized, TerminationSynchronized, InitializationWithContext {

    boolean deleteAll();

    boolean delete(@Nullable String key);

    void contains(@Nullable String key, @NotNull OnObtain<Boolean> onObtain);

    <T> boolean put(@Nullable String key, T value);

    <T> void get(@Nullable String key, @NotNull OnObtain<T> onObtain);

    long count();

    /**
     * The Class and Type variants deliver an Object, so callers cast the value themselves; the
     * last get overload adds a default value.
     */
    void getByClass(@Nullable String key, @NotNull Class<?> type, @NotNull OnObtain<Object> onObtain);

    void getByType(@Nullable String key, @NotNull Type type, @NotNull OnObtain<Object> onObtain);

    <T> void get(@Nullable String key, T defaultValue, @NotNull OnObtain<T> onObtain);
}
