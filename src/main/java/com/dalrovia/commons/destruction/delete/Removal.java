package com.dalrovia.commons.destruction.delete;

/**
 * remove is another name for delete.
 */
public interface Removal<T> extends Deletion<T> {

    default boolean remove(T what) {

        return delete(what);
    }
}
