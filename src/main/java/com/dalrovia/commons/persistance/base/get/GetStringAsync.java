/*
 * String read by key with a non-null default, whose result arrives through an OnObtain callback.
 */
package com.dalrovia.commons.persistance.base.get;

import annotations.NotNull;

import com.dalrovia.commons.obtain.OnObtain;

public interface GetStringAsync {

    void getString(@NotNull String key, @NotNull String defaultValue, @NotNull OnObtain<String> onObtain);
}
