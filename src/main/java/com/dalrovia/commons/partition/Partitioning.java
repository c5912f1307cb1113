/*
 * Describes a typed value split into indexed partitions, with flags saying whether partitioning is
 * on and whether it runs in parallel. The per-index methods report a partition's type, store or
 * fetch its data, or record a failure for it.
 */
package com.dalrovia.commons.partition;

import annotations.NotNull;
import annotations.Nullable;

import com.dalrovia.commons.data.type.Typed;

import java.lang.reflect.Type;

public interface Partitioning<T> extends Typed<T> {

    boolean isPartitioningEnabled();

    boolean isPartitioningParallelized();

    int getPartitionCount();

    /**
     * Returns null unless overridden, so callers must handle an unknown answer as well as true and
     * false.
     */
    @Nullable
    default Boolean isPartitionCollection(int index) {

        return null;
    }

    @Nullable
    Type getPartitionType(int index);

    boolean setPartitionData(int index, @Nullable Object data);

    @Nullable
    Object getPartitionData(int index);

    void failPartitionData(int index, @NotNull Throwable failure);
}
