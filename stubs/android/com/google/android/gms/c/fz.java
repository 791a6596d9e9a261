// Stand-in for a measurement-service type (gms internals, not served) that the first-commit com/google/android/gms/c/* files call: accessor type with the static X() iv.b() calls.
package com.google.android.gms.c;

class fz {
    static void X() {
    }
}
