package com.dalrovia.commons.data.model.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.dalrovia.commons.data.model.identifiable.Identifiable;
import com.dalrovia.commons.obtain.Obtain;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Entity implements Identifiable {

    // Pending ids count down from the start time in microseconds, below the local message ids
    // counted from the start time in milliseconds, so the two never meet.
    private static final AtomicLong PENDING_IDS = new AtomicLong(-System.currentTimeMillis() * 1000);

    @SerializedName("id")
    @JsonProperty("id")
    private Long id;

    /**
     * A new entity holds a pending (negative) id until a stored or server id is set, so a
     * collection keeps it even before then, as it does a share that arrives over SIP.
     */
    public Entity() {

        id = PENDING_IDS.decrementAndGet();
    }

    /**
     * Gson reads untyped numbers as Double, so any Number under "id" is taken.
     */
    public Entity(LinkedTreeMap<String, Object> data) {

        Object value = data.get("id");

        if (value instanceof Number) {

            id = ((Number) value).longValue();
        }
    }

    @Override
    public Long getId() {

        return id;
    }

    public void setId(Long id) {

        this.id = id;
    }

    public boolean hasValidId() {

        return id != null && id > 0;
    }

    protected abstract Obtain<String> getEntityKind();
}
