/*
 * Encryption contract generic in T: init prepares it, encrypt builds a T from data and a salt, and
 * decrypt takes data with a T key; both encrypt and decrypt may throw.
 */
package com.dalrovia.commons.persistance.base;

import annotations.NotNull;
import annotations.Nullable;

public interface Encryption<T> {

    boolean init();

    @Nullable
    T encrypt(@NotNull String data, @NotNull String salt) throws Exception;

    @Nullable
    String decrypt(@NotNull String data, T key) throws Exception;
}
