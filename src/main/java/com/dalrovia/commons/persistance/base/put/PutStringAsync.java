/*
 * Write of a non-null string by key whose boolean outcome is delivered through an OnObtain
 * callback.
 */
package com.dalrovia.commons.persistance.base.put;

import annotations.NotNull;

import com.dalrovia.commons.obtain.OnObtain;

public interface PutStringAsync {

    void putString(@NotNull String key, @NotNull String value, @NotNull OnObtain<Boolean> onObtain);
}
