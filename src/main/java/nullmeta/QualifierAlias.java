package nullmeta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marker: the annotation stands for a nullness qualifier. */
@Target(ElementType.ANNOTATION_TYPE)
public @interface QualifierAlias {
}
