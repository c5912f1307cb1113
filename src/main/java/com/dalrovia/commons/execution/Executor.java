/*
 * Routes Runnables either to a Handler on the main looper or to background services created on
 * first use, whose threads are daemons. Delayed work waits on a per-executor scheduler thread and
 * then goes through execute, so it lands on the same target as work without a delay.
 */
package com.dalrovia.commons.execution;

import android.os.Handler;
import android.os.Looper;

import com.dalrovia.commons.logging.Console;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named executors: MAIN for background work (one serial thread until thread pooling is switched
 * on), UI for the main looper, SINGLE for strictly serial background work.
 */
public final class Executor implements java.util.concurrent.Executor {

    public static final Executor MAIN = new Executor("Main", null);

    /**
     * Has a Handler, so execute only posts and never creates background threads; delayed work
     * still uses a timer thread.
     */
    public static final Executor UI = new Executor("UI", new Handler(Looper.getMainLooper()));

    public static final Executor SINGLE = new Executor("Single", null);

    private final String name;

    private final Handler handler;

    /**
     * Read on each submission: switching it moves only later tasks, and the serial service and the
     * pool can both exist afterwards.
     */
    private final AtomicBoolean threadPooled = new AtomicBoolean();

    private ExecutorService serial;

    private ExecutorService pool;

    private ScheduledExecutorService timer;

    private Executor(String name, Handler handler) {

        this.name = name;
        this.handler = handler;
    }

    public void toggleThreadPooledExecution(boolean enabled) {

        threadPooled.set(enabled);

        Console.log("Executor :: %s :: Thread pooled execution = %s", name, enabled);
    }

    @Override
    public void execute(Runnable what) {

        if (handler != null) {

            handler.post(what);

        } else {

            background().execute(what);
        }
    }

    /**
     * Like execute, after delayMillis of real time.
     */
    public void execute(Runnable what, long delayMillis) {

        // Zero or negative delays skip the scheduler, so they create no timer thread.
        if (delayMillis <= 0) {

            execute(what);

        } else {

            timer().schedule(() -> execute(what), delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Services are created on first use; synchronized keeps two threads from creating two of them.
     */
    private synchronized ScheduledExecutorService timer() {

        if (timer == null) {

            timer = Executors.newSingleThreadScheduledExecutor(threads());
        }

        return timer;
    }

    private synchronized ExecutorService background() {

        if (threadPooled.get()) {

            if (pool == null) {

                pool = Executors.newCachedThreadPool(threads());
            }

            return pool;
        }

        if (serial == null) {

            serial = Executors.newSingleThreadExecutor(threads());
        }

        return serial;
    }

    // Daemon threads, so pending background work never keeps the process alive.
    private ThreadFactory threads() {

        // Counted per factory, so each service numbers from 1: MAIN's serial thread and its first
        // pool thread are both named Executor-Main-1.
        AtomicInteger count = new AtomicInteger();

        return what -> {

            Thread thread = new Thread(what, "Executor-" + name + "-" + count.incrementAndGet());
            thread.setDaemon(true);

            return thread;
        };
    }
}
