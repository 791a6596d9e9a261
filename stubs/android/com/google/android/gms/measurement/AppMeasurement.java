// Stand-in for AppMeasurement (play-services-measurement, not served): only the property holder g that c/iu fills.
package com.google.android.gms.measurement;

public class AppMeasurement {
    public static class g {
        public String b;
        public String c;
        public long d;
    }
}
