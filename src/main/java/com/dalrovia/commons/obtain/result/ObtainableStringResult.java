/*
 * Wraps a possibly null String as an obtain result through the ObtainableResult base.
 */
package com.dalrovia.commons.obtain.result;

import annotations.Nullable;

public final class ObtainableStringResult extends ObtainableResult<String> {

    public ObtainableStringResult(@Nullable String data) {

        super(data);
    }
}
