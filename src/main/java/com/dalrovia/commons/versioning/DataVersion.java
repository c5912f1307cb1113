package com.dalrovia.commons.versioning;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Versionable base that keeps its counter with the serialized data.
 */
public abstract class DataVersion implements Versionable {

    @SerializedName("data_version")
    @JsonProperty("data_version")
    private AtomicLong dataVersion = new AtomicLong();

    @Override
    public long getVersion() {

        return counter().get();
    }

    @Override
    public long increaseVersion() {

        return counter().incrementAndGet();
    }

    // Deserialized data may lack the counter.
    private synchronized AtomicLong counter() {

        if (dataVersion == null) {

            dataVersion = new AtomicLong();
        }

        return dataVersion;
    }
}
