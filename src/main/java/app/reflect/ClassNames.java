/*
 * Gives the simple name of a Kotlin class, or null when the class reference itself is null.
 */
package app.reflect;

import annotations.Nullable;
import kotlin.reflect.KClass;

public final class ClassNames {

    @Nullable
    public static final String simpleNameOf(@Nullable KClass<?> kClass) {
        return kClass != null ? kClass.getSimpleName() : null;
    }
}
