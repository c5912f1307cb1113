package typequal;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Names the qualifier that this qualifier is linked to. */
@Target(ElementType.ANNOTATION_TYPE)
public @interface LinkedQualifier {

    Class<? extends Annotation> value();
}
