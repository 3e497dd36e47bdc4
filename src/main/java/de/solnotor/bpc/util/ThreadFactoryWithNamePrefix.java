/*
 * Wraps the JVM's default thread factory so each thread keeps its defaults but gets a numbered
 * name; one counter per instance is shared by all threads it makes.
 */
package de.solnotor.bpc.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads like the default thread factory, named "&lt;prefix&gt;-1", "&lt;prefix&gt;-2", ...
 */
public class ThreadFactoryWithNamePrefix implements ThreadFactory {

    private final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    public ThreadFactoryWithNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = defaultThreadFactory.newThread(runnable);
        // getAndIncrement is atomic, so concurrent calls each get a distinct number, starting with
        // 1, e.g. "worker-1", "worker-2".
        thread.setName(namePrefix + "-" + threadNumber.getAndIncrement());
        return thread;
    }
}
