/*
 * Serializes a keyed object to a string and deserializes a string back into DataInfo rather than
 * into the bare object.
 */
package com.dalrovia.commons.persistance.base;

import annotations.Nullable;

import com.dalrovia.commons.persistance.DataInfo;

public interface Serializer {

    @Nullable
    <T> String serialize(@Nullable String key, T object);

    @Nullable
    DataInfo deserialize(@Nullable String object);
}
