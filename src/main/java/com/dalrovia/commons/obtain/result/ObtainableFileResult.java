package com.dalrovia.commons.obtain.result;

import annotations.Nullable;

import androidx.annotation.Q_2;

import java.io.File;

/**
 * Result holding a File, which may be null; the value goes unchanged to ObtainableResult.
 */
public final class ObtainableFileResult extends ObtainableResult<File> {

    public ObtainableFileResult(@Nullable @Q_2 File data) {

        super(data);
    }
}
