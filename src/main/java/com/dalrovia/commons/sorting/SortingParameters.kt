package com.dalrovia.commons.sorting

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LinkedTreeMap

open class SortingParameters(@SerializedName("direction") @JsonProperty("direction") var direction: SortingDirection? = SortingDirection.ASCENDING) {

    @Throws(ClassCastException::class)
    constructor(treeMap: LinkedTreeMap<String, Any?>) : this() {

        // A missing key turns into the string "null", which matches no code, so it falls back to
        // ASCENDING below.
        val direction = SortingDirection.fromString(treeMap["direction"].toString())

        this.direction = direction ?: SortingDirection.ASCENDING
    }

    override fun toString(): String {

        return "SortingParameters(direction=$direction)"
    }
}
