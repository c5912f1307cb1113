/*
 * Asynchronous typed write by key whose boolean outcome arrives through OnObtain.
 */
package com.dalrovia.commons.persistance.base.put;

import annotations.NotNull;

import com.dalrovia.commons.obtain.OnObtain;

public interface PutAsync<T> {

    void put(@NotNull String key, T value, @NotNull OnObtain<Boolean> onObtain);
}
