/*
 * Asynchronous typed read by key with a default, delivered through an OnObtain callback.
 */
package com.dalrovia.commons.persistance.base.get;

import annotations.NotNull;

import com.dalrovia.commons.obtain.OnObtain;

public interface GetAsync<T> {

    void get(@NotNull String key, T defaultValue, @NotNull OnObtain<T> onObtain);
}
