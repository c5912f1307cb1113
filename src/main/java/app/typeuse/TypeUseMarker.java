/*
 * Root qualifier for type uses and type parameters: its empty ParentQualifiers list gives it no
 * parents, and NonNullTypeUse names it as its parent.
 */
package app.typeuse;

import typequal.ParentQualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ParentQualifiers({})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeUseMarker { }
