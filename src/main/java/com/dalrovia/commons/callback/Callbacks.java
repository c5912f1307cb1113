/*
 * Holds a named set of callbacks and runs one operation on each of them, logging the count first.
 * A callback that throws is logged, and the loop goes on with the rest, so one bad callback cannot
 * keep the others from running.
 */
package com.dalrovia.commons.callback;

import com.dalrovia.commons.logging.Console;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Registered callbacks by identity of registration; doOnAll walks a snapshot, so callbacks may
 * unregister themselves while it runs.
 */
public class Callbacks<T> {

    private final String name;

    /**
     * Duplicates are judged by equals. Registering an equal callback again keeps one entry and
     * makes register return false. Iteration follows registration order.
     */
    private final Set<T> callbacks = new CopyOnWriteArraySet<>();

    public Callbacks(String name) {

        this.name = name;
    }

    public boolean register(T callback) {

        return callbacks.add(callback);
    }

    public boolean unregister(T callback) {

        return callbacks.remove(callback);
    }

    public boolean isRegistered(T callback) {

        return callbacks.contains(callback);
    }

    public int size() {

        return callbacks.size();
    }

    public void doOnAll(CallbackOperation<T> operation, String operationName) {

        Console.log("Callbacks :: %s :: %s :: Count = %d", name, operationName, callbacks.size());

        for (T callback : callbacks) {

            try {

                operation.perform(callback);

            } catch (Throwable t) {

                Console.error("Callbacks :: " + name + " :: " + operationName + " :: FAILED", t);
            }
        }
    }
}
