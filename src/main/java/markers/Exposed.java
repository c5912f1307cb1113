package markers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marker: the field is public on purpose. */
@Target(ElementType.FIELD)
public @interface Exposed {
}
