/*
 * Synchronous write of a non-null string by key that returns a boolean outcome.
 */
package com.dalrovia.commons.persistance.base.put;

import annotations.NotNull;

public interface PutString {

    boolean putString(@NotNull String key, @NotNull String value);
}
