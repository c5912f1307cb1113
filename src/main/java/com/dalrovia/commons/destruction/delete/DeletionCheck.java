/*
 * Deletion state; isNotDeleted is always the negation of isDeleted.
 */
package com.dalrovia.commons.destruction.delete;

public interface DeletionCheck {

    boolean isDeleted();

    default boolean isNotDeleted() {

        return !isDeleted();
    }
}
