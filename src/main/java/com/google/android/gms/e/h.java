package com.google.android.gms.e;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Wrapper class for managing single task delivery queue.
 */
final class h<TResult> {

    private final Object a = new Object();
    private Queue<g<TResult>> b;
    /**
     * True while a flush is draining the queue; a second flush returns early and leaves the
     * draining to the first.
     */
    private boolean c;

    /**
     * Flush will notify queued listeners about task completion. Listener will be removed
     * from queue.
     *
     * @param task reporting completion
     */
    public final void a(b_2<TResult> task) {

        synchronized (this.a) {
            // No listeners queued yet, or another thread is already draining the queue.
            if (this.b == null || this.c)
                return;

            this.c = true;
        }

        while (true) {
            g<TResult> listener;

            // Each poll takes the lock again, so listeners added during the drain are still
            // delivered by this loop.
            synchronized (this.a) {
                listener = this.b.poll();

                if (listener == null) {
                    // The flag is cleared under the same lock as the empty poll, so a listener
                    // added after this is picked up by the next flush.
                    this.c = false;
                    return;
                }
            }

            // Called outside the lock, so a listener may add more listeners without deadlocking.
            listener.a(task);
        }
    }

    /**
     * @param listener new listener to be added to the queue
     */
    public final void a(final g<TResult> listener) {
        synchronized (this.a) {
            if (this.b == null){
                this.b = new ArrayDeque<>();
            }

            this.b.add(listener);
        }
    }
}
