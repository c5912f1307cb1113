package nullness;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marker: the value may be null. */
@Target(ElementType.PARAMETER)
public @interface Nullable {
}
