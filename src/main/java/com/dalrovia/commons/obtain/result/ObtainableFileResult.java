/*
 * Wraps a possibly null File as an obtain result by passing it to the ObtainableResult base
 * constructor.
 */
package com.dalrovia.commons.obtain.result;

import annotations.Nullable;

import java.io.File;

public final class ObtainableFileResult extends ObtainableResult<File> {

    public ObtainableFileResult(@Nullable @androidx.annotation.Nullable File data) {

        super(data);
    }
}
