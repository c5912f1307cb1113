package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marker: the field keeps its name. */
@Target(ElementType.FIELD)
public @interface KeepField {
}
