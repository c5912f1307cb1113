/*
 * Long write by key whose boolean outcome arrives through OnObtain.
 */
package com.dalrovia.commons.persistance.base.put;

import annotations.NotNull;

import com.dalrovia.commons.obtain.OnObtain;

public interface PutLongAsync {

    void putLong(@NotNull String key, long value, @NotNull OnObtain<Boolean> onObtain);
}
