// Stand-in for the tasks API's runnable that completes a task with a Callable's outcome (used by d_2, not served under this name).
package com.google.android.gms.e;

import java.util.concurrent.Callable;

final class j<TResult> implements Runnable {
    private final i<TResult> a;
    private final Callable<TResult> b;

    j(i<TResult> task, Callable<TResult> callable) {
        this.a = task;
        this.b = callable;
    }

    @Override
    public final void run() {
        try {
            this.a.a(this.b.call());
        } catch (Exception e) {
            this.a.a(e);
        }
    }
}
