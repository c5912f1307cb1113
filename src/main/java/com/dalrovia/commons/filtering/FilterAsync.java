package com.dalrovia.commons.filtering;

import com.dalrovia.commons.obtain.OnObtain;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Filters (or reorders) the set in place; the callback tells whether the set was changed.
 */
public interface FilterAsync<T> {

    void filter(String from, CopyOnWriteArraySet<T> what, OnObtain<Boolean> callback);
}
