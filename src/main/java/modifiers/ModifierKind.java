package modifiers;

/** Modifiers that a ModifierRule can require. */
public enum ModifierKind {
    FINAL
}
