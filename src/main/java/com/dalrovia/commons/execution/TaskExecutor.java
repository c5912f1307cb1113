package com.dalrovia.commons.execution;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

    private TaskExecutor() {
    }

    /**
     * A fixed pool of the given size with an unbounded queue; a size of 1 runs tasks in order.
     */
    public static ThreadPoolExecutor instantiate(int threads) {

        return new ThreadPoolExecutor(

                threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()
        );
    }
}
