// Stand-in for a measurement-service type (gms internals, not served) that the first-commit com/google/android/gms/c/* files call: a property or config value.
package com.google.android.gms.c;

class kv {
}
