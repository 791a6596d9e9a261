// Stand-in for a measurement-service type (gms internals, not served) that the first-commit com/google/android/gms/c/* files call: the store the Callables read from.
package com.google.android.gms.c;

import java.util.List;

interface ga {
    List<?> a(String id, String origin, String name);

    List<?> b(String id, String origin, String name);

    List<?> a(String id);
}
