package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marker: the returned value may be null. */
@Target(ElementType.METHOD)
public @interface NullableValue {
}
