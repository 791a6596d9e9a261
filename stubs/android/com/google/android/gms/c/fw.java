// Stand-in for a measurement-service type (gms internals, not served) that the first-commit com/google/android/gms/c/* files call: an accessor return type of iv.
package com.google.android.gms.c;

interface fw {
}
