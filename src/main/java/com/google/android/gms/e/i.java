package com.google.android.gms.e;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

/**
 * Task based asynchronous operation handler. Contains the core logic related
 * to asynchronous communication.
 * <p> Use {@link com.google.android.gms.e.c_2} for simpler task handling.
 */
final class i<TResult> extends b_2<TResult> {

    private final Object a = new Object();
    private final h<TResult> b = new h<>();

    /**
     * Completion flag; once set it is never cleared, which makes d and e fixed from then on.
     */
    private boolean c;
    private TResult d;
    private Exception e;

    private void c() {
        // Complete-once rule for a(..); throws instead of overwriting an earlier outcome.
        Preconditions.checkState(!c, "Task is already complete");
    }

    /**
     * Dispatches results related to completed asynchronous operation result. Dispatch for
     * all queued listeners will be issued.
     */
    private void d() {
        synchronized (this.a) {
            // Before completion the listener only waits in the queue; the completing setter
            // flushes it later.
            if (!this.c)
                return;
        }

        this.b.a(this);
    }

    /**
     * Notifies caller once task is complete, no matter if success or error occurred.
     * <p>
     * <b>If the task has already completed, the listener will be dispatched immediately.</b> Listener
     * will be notified on the executor provided by {@code executor} parameter.
     */
    @Override
    public b_2<TResult> a(
            Executor executor,
            a_2<TResult> listener) {

        this.b.a(new e<>(executor, listener));
        // Flushes at once if already complete, which is how late listeners still hear the outcome.
        this.d();
        return this;
    }

    /**
     * Allows to set exception related to asynchronous operation failure.
     * <p>This method can be called only once.
     * @param exception exception related to asynchronous operation failure.
     */
    public void a(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");

        synchronized (this.a) {
            c();
            c = true;
            this.e = exception;
        }

        // Flushing happens outside the task lock, so listeners never run while it is held.
        this.b.a(this);
    }

    /**
     * Sets a successful result for asynchronous operation result.
     * <p>This method can be called only once.
     * @param result result of asynchronous operation result. This class is able to handle results
     *                 expressed by null value, that's why passing nullable value will be allowed.
     */
    public void a(TResult result) {
        synchronized (this.a) {
            c();
            c = true;
            this.d = result;
        }

        this.b.a(this);
    }

    /**
     * Determines if the asynchronous operation has completed successfully
     * @return true if asynchronous operation has completed without exception.
     */
    @Override
    public boolean a() {
        synchronized (this.a) {
            // A failed task is complete but not successful; a null result still counts as success.
            return this.c && this.e == null;
        }
    }

    /**
     * @return exception that caused asynchronous operation to fail.
     */
    @Override
    public Exception b() {
        synchronized (this.a) {
            return e;
        }
    }

    /**
     * Attempts to set the exception.
     *
     * @param exception exception that caused the asynchronous operation to fail
     * @return true if the exception was successfully set, otherwise return false,
     */
    public boolean b(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");

        synchronized (this.a) {
            if (this.c) {
                return false;
            }

            this.c = true;
            this.e = exception;
        }

        this.b.a(this);
        return true;
    }

    /**
     * Attempts to set the result.
     *
     * @return true if the result was successfully set, otherwise return false,
     */
    public boolean b(TResult result) {
        synchronized (this.a) {
            if (this.c) {
                return false;
            }

            this.c = true;
            this.d = result;
        }

        this.b.a(this);
        return true;
    }
}
