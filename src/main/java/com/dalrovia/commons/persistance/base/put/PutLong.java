/*
 * Synchronous write of a primitive long by key that returns a boolean outcome.
 */
package com.dalrovia.commons.persistance.base.put;

import annotations.NotNull;

public interface PutLong {

    boolean putLong(@NotNull String key, long value);
}
