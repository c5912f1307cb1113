package app.reflect;

import annotations.Nullable;
import kotlin.reflect.d_2;

public final class ClassNames {

    @Nullable
    public static final String simpleNameOf(@Nullable d_2<?> kClass) {
        // A null class yields null here rather than throwing.
        return kClass != null ? kClass.H() : null;
    }
}
