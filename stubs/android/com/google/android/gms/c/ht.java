// Stand-in for a measurement-service type (gms internals, not served) that the first-commit com/google/android/gms/c/* files call: the worker iv.c()/d() forward to.
package com.google.android.gms.c;

interface ht {
    void c();

    void d();
}
