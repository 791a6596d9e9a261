/*
 * Runs a task's doInBackground on an executor and delivers its result to the main thread through a
 * Handler on the main looper. executeOnExecutor calls onPreExecute on the calling thread, wraps
 * doInBackground in a FutureTask and submits it. The FutureTask's done() then posts onPostExecute
 * or onCancelled, chosen by the cancelled flag. That flag is shared between cancel(),
 * isCancelled() and the posted callback.
 */
package com.velrotor.reader.utilities.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The spread viewer's own copy of AsyncTask: doInBackground runs on an executor, onPostExecute (or onCancelled after
 * cancel) on the main thread. EXECUTOR (two threads) loads spreads, THREAD_POOL_EXECUTOR decodes tiles.
 */
public abstract class SpreadAsyncTask<Params, Progress, Result> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * The core size follows the processor count: with 4 processors the pool keeps 5 core threads,
     * and extra threads above that idle out after one second.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CPU_COUNT + 1, CPU_COUNT * 2 + 1, 1,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static final Executor EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Kept apart from the future so that isCancelled() answers true even when cancel() comes
     * before execute or when future.cancel() returns false because the task already finished.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private FutureTask<Result> future;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        // Before execute there is no future, so this returns false, but the flag is still set and
        // a later done() still routes to onCancelled.
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public final SpreadAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(EXECUTOR, params);
    }

    public final SpreadAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        onPreExecute();
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                // Stays null when the task was cancelled or interrupted, so onCancelled then
                // receives null.
                Result result = null;
                try {
                    result = get();
                } catch (InterruptedException | CancellationException ignored) {
                } catch (ExecutionException e) {
                    // A failure in doInBackground is rethrown on the executor thread, and no
                    // main-thread callback is posted for it.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                }
                final Result finalResult = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when the main thread runs this, not when the background
                        // work ended, so a cancel() in between still yields onCancelled.
                        if (isCancelled()) onCancelled(finalResult);
                        else onPostExecute(finalResult);
                    }
                });
            }
        };
        executor.execute(future);
        return this;
    }
}
