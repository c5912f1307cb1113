package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marker: the value is never null. */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface NotNull {
}
