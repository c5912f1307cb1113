package typequal;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Names the parent qualifiers of a qualifier. */
@Target(ElementType.ANNOTATION_TYPE)
public @interface ParentQualifiers {

    Class<? extends Annotation>[] value();
}
