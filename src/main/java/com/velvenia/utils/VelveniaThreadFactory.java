/*
 * Makes daemon threads that share one Velvenia thread group and are named "Velvenia " plus a given
 * name. A factory from newThreadFactory adds its own counter to its base name and hands each
 * thread to newThreadWithName.
 */
package com.velvenia.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.NonNull;

/**
 * Creates {@link ThreadFactory} instances whose daemon threads are named after a given name
 */
public final class VelveniaThreadFactory
{
    private static final String GROUP_NAME = "Velvenia";
    /**
     * Created once when the class loads; every thread made here joins this group.
     */
    private static final ThreadGroup THREAD_GROUP = new ThreadGroup(GROUP_NAME);

    private VelveniaThreadFactory()
    {
        // Throwing even on reflective calls keeps the class static-only.
        throw new UnsupportedOperationException("Can't instantiate VelveniaThreadFactory");
    }

    public static ThreadFactory newThreadFactory(String name)
    {
        return new ThreadFactoryImpl(name);
    }

    public static Thread newThreadWithName(@NonNull Runnable r, String name)
    {
        Thread t = new Thread(THREAD_GROUP, r);
        t.setName(GROUP_NAME + " " + name);
        // Daemon threads do not stop the JVM from exiting.
        t.setDaemon(true);

        return t;
    }

    private static final class ThreadFactoryImpl implements ThreadFactory
    {
        /**
         * Each factory has its own counter, so two factories with the same name both begin at 001.
         * incrementAndGet starts numbering at 1 and gives each concurrent caller a distinct
         * number.
         */
        private final AtomicInteger THREAD_COUNTER = new AtomicInteger();
        private final String name;

        private ThreadFactoryImpl(String name)
        {
            this.name = name;
        }

        @Override
        public Thread newThread(@NonNull Runnable r)
        {
            // Name "io" gives "io-001", then "Velvenia io-001" after the prefix; beyond 999 the
            // number simply grows wider.
            String threadName = String.format("%s-%03d", this.name, THREAD_COUNTER.incrementAndGet());
            return newThreadWithName(r, threadName);
        }
    }
}
