/*
 * JSON bridge: toJson renders any object, and fromJson reads a string back into a target given as
 * a reflective Type or a Class, with null allowed throughout.
 */
package com.dalrovia.commons.persistance.base;

import annotations.Nullable;

import java.lang.reflect.Type;

public interface Parser {

    @Nullable
    String toJson(@Nullable Object object);

    @Nullable
    <T> T fromJson(@Nullable String object, @Nullable Type type);

    @Nullable
    <T> T fromJson(@Nullable String object, @Nullable Class<?> type);
}
