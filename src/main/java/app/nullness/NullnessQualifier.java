package app.nullness;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import nullmeta.Certainty;

/** Nullness qualifier, with how certain it is; MaybeNull is an alias of it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface NullnessQualifier {

    Certainty when();
}
