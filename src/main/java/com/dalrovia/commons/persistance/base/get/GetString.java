/*
 * Synchronous string read by key with a non-null default and a non-null result.
 */
package com.dalrovia.commons.persistance.base.get;

import annotations.NotNull;

public interface GetString {

    @NotNull
    String getString(@NotNull String key, @NotNull String defaultValue);
}
