/*
 * Two sort directions, each holding an upper-case raw string that both getRawValue and toString
 * return, so printing LowerIsBetter yields LOWER_IS_BETTER.
 */
package app.metric;

import annotations.FieldKeep;

public enum Ordering {
    LowerIsBetter("LOWER_IS_BETTER"),
    HigherIsBetter("HIGHER_IS_BETTER")
    ;


    @FieldKeep
    private final String rawValue;

    Ordering(String rawValue) {
        this.rawValue = rawValue;
    }

    @FieldKeep
    public final String getRawValue() {
        return rawValue;
    }

    @Override
    @FieldKeep
    public String toString() {
        return rawValue;
    }
}
