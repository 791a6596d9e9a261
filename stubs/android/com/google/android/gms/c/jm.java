// Stand-in for a measurement-service type (gms internals, not served) that the first-commit com/google/android/gms/c/* files call: where iu sets a user property.
package com.google.android.gms.c;

import com.google.android.gms.measurement.AppMeasurement;

interface jm {
    void a(String origin, AppMeasurement.g property);
}
