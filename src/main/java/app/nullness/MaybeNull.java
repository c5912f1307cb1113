package app.nullness;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import nullmeta.Certainty;
import nullmeta.QualifierAlias;

/**
 * Runtime-retained alias for a nullness qualifier with MAYBE certainty.
 */
@NullnessQualifier(when = Certainty.MAYBE)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@QualifierAlias
public @interface MaybeNull {
}
