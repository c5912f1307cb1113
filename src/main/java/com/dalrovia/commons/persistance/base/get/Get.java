/*
 * Synchronous typed read by key with a caller-supplied default; the result may still be null.
 */
package com.dalrovia.commons.persistance.base.get;

import annotations.NotNull;
import annotations.Nullable;

public interface Get<T> {

    @Nullable
    T get(@NotNull String key, T defaultValue);
}
