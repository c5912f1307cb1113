/*
 * Runtime-retained type-use qualifier for types and type parameters that names TypeUseMarker as
 * its parent qualifier and also carries HierarchyDefault.
 */
package app.typeuse;

import typequal.HierarchyDefault;
import typequal.ParentQualifiers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ParentQualifiers(TypeUseMarker.class)
@HierarchyDefault
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface NonNullTypeUse { }
