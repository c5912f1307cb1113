/*
 * Synchronous write of a primitive boolean by key that returns a boolean outcome.
 */
package com.dalrovia.commons.persistance.base.put;

import annotations.NotNull;

public interface PutBoolean {

    boolean putBoolean(@NotNull String key, boolean value);
}
