/*
 * Synchronous read of a primitive boolean by key, with a fallback default.
 */
package com.dalrovia.commons.persistance.base.get;

import annotations.NotNull;

public interface GetBoolean {

    boolean getBoolean(@NotNull String key, boolean defaultValue);
}
