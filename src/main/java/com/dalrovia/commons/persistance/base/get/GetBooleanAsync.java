/*
 * Boolean read by key whose result arrives boxed through an OnObtain callback instead of being
 * returned.
 */
package com.dalrovia.commons.persistance.base.get;

import annotations.NotNull;

import com.dalrovia.commons.obtain.OnObtain;

public interface GetBooleanAsync {

    void getBoolean(@NotNull String key, boolean defaultValue, @NotNull OnObtain<Boolean> onObtain);
}
