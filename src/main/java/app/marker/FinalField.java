/*
 * Field-only annotation kept at runtime and itself annotated with ModifierRule naming
 * ModifierKind.FINAL, so reflection on a field can reach that rule.
 */
package app.marker;

import modifiers.ModifierKind;
import modifiers.ModifierRule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@ModifierRule(modifier = ModifierKind.FINAL)
public @interface FinalField {
}
