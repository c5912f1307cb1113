package com.dalrovia.commons.data.model.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.dalrovia.commons.data.model.identifiable.Identifiable;
import com.dalrovia.commons.obtain.Obtain;

public abstract class Entity implements Identifiable {

    @SerializedName("id")
    @JsonProperty("id")
    private Long id;

    public Entity() {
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
