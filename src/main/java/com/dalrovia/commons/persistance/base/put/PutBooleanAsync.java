/*
 * Boolean write by key whose outcome is delivered through an OnObtain callback instead of a
 * return.
 */
package com.dalrovia.commons.persistance.base.put;

import annotations.NotNull;

import com.dalrovia.commons.obtain.OnObtain;

public interface PutBooleanAsync {

    void putBoolean(@NotNull String key, boolean value, @NotNull OnObtain<Boolean> onObtain);
}
