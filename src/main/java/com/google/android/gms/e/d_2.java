package com.google.android.gms.e;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Utility class providing set of utilities for cases of working with tasks.
 */
public final class d_2 {

    /**
     * Returns new task returning provided {@code exception} as a cause of task failure.
     */
    public static <TResult> b_2<TResult> a(Exception exception) {
        // The task is completed before it is returned, so listeners added later are dispatched
        // straight away.
        i<TResult> task = new i<TResult>();
        task.a(exception);
        return task;
    }

    /**
     * Returns new task completed with given {@code result} object.
     */
    public static <TResult> b_2<TResult> a(TResult result) {
        i<TResult> task = new i<TResult>();
        task.a(result);
        return task;
    }

    /**
     * Returns new task from the given {@code task} factory. Task instance will use provided
     * {@code executor} for executing the {@code task}.
     *
     * @param executor executor to be used for task execution.
     * @param task task callback to be executed as a part of task execution.
     * @param <TResult> type of task result.
     * @return instance of an asynchronous operation result.
     */
    public static <TResult> b_2<TResult> a(
        Executor executor,
        Callable<TResult> task) {

        // Both checks run before anything is queued, so a null argument fails in the caller
        // instead of on the executor.
        Preconditions.checkNotNull(executor, "Executor must not be null");
        Preconditions.checkNotNull(task, "Callback must not be null");

        i<TResult> instance = new i<>();
        // The task is returned at once and is completed later by the runnable on the executor.
        j runnable = new j(instance, task);

        // If the executor rejects the runnable, its exception reaches the caller and the task
        // never completes.
        executor.execute(runnable);

        return instance;
    }
}
