package com.google.android.gms.e;

import java.util.concurrent.Executor;

/**
 * Executor based queue listener implementation. This object will use provided {@link java.util.concurrent.Executor}
 * for delivering the task completion to its listener.
 */
final class e<TResult> implements g<TResult> {
    /**
     * Lock shared with f so the listener check and the listener call see the same field.
     */
    final Object b = new Object();
    private final Executor a;
    a_2<TResult> c;

    /**
     * @param executor executor to be used for listener dispatching.
     * @param listener listener implementation to be called on task completion.
     */
    public e(
        Executor executor,
        a_2<TResult> listener) {

        this.a = executor;
        this.c = listener;
    }

    /**
     * Dispatches the completed task to the listener through the executor, unless the listener is gone.
     */
    @Override
    public final void a(b_2<TResult> task) {
        synchronized (this.b) {
            // A cleared listener skips the executor hop completely; f checks again because the
            // listener may be cleared after this point.
            if (c == null)
                return;
        }
        this.a.execute(new f(this, task));
    }
}
