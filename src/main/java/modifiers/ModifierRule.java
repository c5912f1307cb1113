package modifiers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Ties an annotation to the modifier its targets must have. */
@Target(ElementType.ANNOTATION_TYPE)
public @interface ModifierRule {

    ModifierKind modifier();
}
