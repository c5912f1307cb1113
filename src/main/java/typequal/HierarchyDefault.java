package typequal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marker: the qualifier is the default of its hierarchy. */
@Target(ElementType.ANNOTATION_TYPE)
public @interface HierarchyDefault {
}
