/*
 * Holds one shared thread pool for background work, created once when the class loads.
 */
package gms.api.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import concurrent.NamedThreadFactory;

public final class BackgroundExecutor {
    public static final ExecutorService backgroundExecutor;

    static {
        NamedThreadFactory threadFactory = new NamedThreadFactory("GAC_Executor");
        // Two fixed threads and an unbounded queue: a third task waits in the queue instead of
        // starting a thread or being rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        // Lets even the core threads exit after 60 idle seconds, so an unused pool holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
        // The wrapper hides the pool's tuning setters from callers.
        backgroundExecutor = Executors.unconfigurableExecutorService(executor);
    }
}
