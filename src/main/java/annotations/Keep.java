package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marker: the element keeps its name. */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Keep {
}
