// Stand-in for the tasks API's task type (first-commit copy of gms tasks, not served under this name): what i and c_2 use.
package com.google.android.gms.e;

import java.util.concurrent.Executor;

public abstract class b_2<TResult> {
    /** Adds a completion listener called on the executor. */
    public abstract b_2<TResult> a(Executor executor, a_2<TResult> listener);

    /** True when completed without exception. */
    public abstract boolean a();

    /** The failure, or null. */
    public abstract Exception b();
}
