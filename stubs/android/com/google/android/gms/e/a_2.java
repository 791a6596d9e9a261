// Stand-in for the tasks API's completion listener (first-commit copy of gms tasks, not served under this name).
package com.google.android.gms.e;

public interface a_2<TResult> {
    void a(b_2<TResult> task);
}
