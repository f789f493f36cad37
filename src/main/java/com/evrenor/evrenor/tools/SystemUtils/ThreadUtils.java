/*
 * Two static executors serve the whole app. post hands each task to a cached pool that adds
 * threads on demand, so a looping task does not hold up the others. postDelayed queues tasks on
 * one scheduler thread, so its tasks run in turn.
 */
package com.evrenor.evrenor.tools.SystemUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Background threads. Tasks run concurrently, since some loop until their state changes. */
public class ThreadUtils {

    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public static void post(Runnable task) {
        pool.execute(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        timer.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
