/*
 * Maps the codes ASC and DESC to directions; any other string, lowercase included, gives null.
 */
package com.dalrovia.commons.sorting

enum class SortingDirection(private val direction: String) {

    ASCENDING("ASC"),

    DESCENDING("DESC");

    companion object {

        fun fromString(direction: String): SortingDirection? = entries.find { it.direction == direction }
    }
}
