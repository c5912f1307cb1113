/*
 * Synchronous typed write by key that returns a boolean outcome.
 */
package com.dalrovia.commons.persistance.base.put;

import annotations.NotNull;

public interface Put<T> {

    boolean put(@NotNull String key, T value);
}
