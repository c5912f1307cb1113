/*
 * Documented, runtime-retained qualifier for type uses and type parameters, tied to TypeUseMarker
 * through LinkedQualifier instead of ParentQualifiers.
 */
package app.typeuse;

import typequal.LinkedQualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@LinkedQualifier(TypeUseMarker.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface NullableTypeUse { }
