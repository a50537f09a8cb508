/*
 * Builds fixed-size thread pools whose threads are named with one of two prefixes plus a running
 * number. getExecutor creates a new pool on every call.
 */
package app.worker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;

public abstract class ExecutorFactory {

    private static final int THREAD_LIMIT = 8;

    public static final Executor getExecutor(boolean useWorkManagerPrefix) {
        return newExecutor(useWorkManagerPrefix);
    }

    private static final Executor newExecutor(final boolean useWorkManagerPrefix) {
        ThreadFactory factory = new ThreadFactory() {
            // The counter belongs to one pool's thread factory, so thread names start at 1 in each
            // new pool.
            private final AtomicInteger counter = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable runnable) {
                Intrinsics.checkNotNullParameter(runnable, "runnable");
                String prefix = useWorkManagerPrefix ? "WM.task-" : "androidx.work-";
                return new Thread(runnable, prefix + this.counter.incrementAndGet());
            }
        };

        // Uses one thread fewer than the processors, kept between 2 and 4: 8 processors give 4,
        // and 2 processors give 2.
        return Executors.newFixedThreadPool(
            Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)),
            factory
        );
    }

    /**
     * Returns the constant 8, which the pool sizing above does not use.
     */
    public static final int getThreadLimit() {
        return THREAD_LIMIT;
    }
}
