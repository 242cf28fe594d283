/*
 * Process-wide holder of the SDK's background executors, one cached thread pool per ExecutorType.
 */
package io.privonor.sdk;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();
    /**
     * EnumMap is not thread-safe, so it is only read and written inside the synchronized submit.
     */
    private final Map<ExecutorType, ExecutorService> executors = new EnumMap<>(ExecutorType.class);

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public synchronized void submit(ExecutorType type, Runnable task) {
        ExecutorService executor = executors.get(type);
        if (executor == null) {
            // Each type's pool is created on its first task and is never shut down here. A cached
            // pool reuses idle threads and starts new ones on demand, so tasks of one type can run
            // in parallel and in no fixed order.
            executor = Executors.newCachedThreadPool();
            executors.put(type, executor);
        }
        executor.submit(task);
    }
}
