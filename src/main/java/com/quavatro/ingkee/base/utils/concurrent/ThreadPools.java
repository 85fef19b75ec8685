package com.quavatro.ingkee.base.utils.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared executors: a growing pool for blocking I/O, and one thread per core for
 * computation. Their threads are daemons named after the pool.
 */
public enum ThreadPools {
    IO_THREAD_POOL(Executors.newCachedThreadPool(threads("io"))),
    COMPUTATION_THREAD_POOL(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), threads("computation")));

    private final ExecutorService pool;

    ThreadPools(ExecutorService pool) {
        this.pool = pool;
    }

    public ExecutorService get() {
        return pool;
    }

    private static ThreadFactory threads(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ThreadPools-" + name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
