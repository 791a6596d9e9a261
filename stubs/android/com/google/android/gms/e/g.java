// Stand-in for the tasks API's queued listener (first-commit copy of gms tasks, not served under this name): e implements it, h queues it.
package com.google.android.gms.e;

interface g<TResult> {
    void a(b_2<TResult> task);
}
