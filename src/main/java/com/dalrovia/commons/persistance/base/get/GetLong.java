/*
 * Synchronous read of a primitive long by key, with a fallback default.
 */
package com.dalrovia.commons.persistance.base.get;

import annotations.NotNull;

public interface GetLong {

    long getLong(@NotNull String key, long defaultValue);
}
