package nullmeta;

/** How sure a nullness qualifier is. */
public enum Certainty {
    MAYBE
}
