/*
 * Process-wide singleton holding a fixed thread pool and a separate FIFO queue of pending tasks.
 * enqueue only stores a task and returns the singleton for chaining. Nothing runs until
 * executeQueued drains the queue into the pool in insertion order, and clearQueue discards tasks
 * not yet handed over.
 */
package com.quadato.datamigration.backup.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class TaskExecutor
{
    private static TaskExecutor instance;
    /**
     * One thread more than the processor count: for example, 8 cores give 9 worker threads.
     */
    private static int poolSize = Runtime.getRuntime().availableProcessors() + 1;
    private ExecutorService executor;
    private LinkedBlockingQueue<Runnable> taskQueue;

    private TaskExecutor()
    {
        initPool();
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    private void initPool()
    {
        this.executor = Executors.newFixedThreadPool(poolSize);
        this.taskQueue = new LinkedBlockingQueue<>();
    }

    public synchronized TaskExecutor enqueue(Runnable runnable) {
        this.taskQueue.offer(runnable);
        return instance;
    }

    public synchronized void clearQueue() {
        this.taskQueue.clear();
    }

    /**
     * Each pass removes the head through pollTask. All these methods share one monitor, so enqueue
     * and clearQueue cannot interleave with a drain.
     */
    public synchronized void executeQueued() {
        while (this.taskQueue.size() > 0)
            this.executor.execute(pollTask());
    }

    public synchronized Runnable pollTask() {
        return this.taskQueue.poll();
    }
}
