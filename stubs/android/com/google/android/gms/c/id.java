// Stand-in for a measurement-service type (gms internals, not served) that the first-commit com/google/android/gms/c/* files call: the service whose tasks they are.
package com.google.android.gms.c;

class id {
    hy a;
}
