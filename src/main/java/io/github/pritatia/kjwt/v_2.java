/*
 * Single-constant enum whose JWT constant holds the id string "JWT" returned by getId; getEntries
 * returns the Kotlin EnumEntries list built from values() once, when the class loads.
 */
package io.github.pritatia.kjwt;

import annotations.FieldKeep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum v_2 {
    JWT("JWT");

    v_2(String id) {
        this.id = id;
    }

    @FieldKeep
    private final String id;

    @FieldKeep
    public final String getId() {
        return this.id;
    }

    @FieldKeep
    public static EnumEntries<v_2> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
