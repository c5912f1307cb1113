/*
 * Long read by key whose result arrives boxed through an OnObtain callback.
 */
package com.dalrovia.commons.persistance.base.get;

import annotations.NotNull;

import com.dalrovia.commons.obtain.OnObtain;

public interface GetLongAsync {

    void getLong(@NotNull String key, long defaultValue, @NotNull OnObtain<Long> onObtain);
}
