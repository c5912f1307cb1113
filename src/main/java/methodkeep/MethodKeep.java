package methodkeep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marker: the method keeps its name. */
@Target(ElementType.METHOD)
public @interface MethodKeep {
}
