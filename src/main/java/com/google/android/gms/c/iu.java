/*
 * Runnable that hands v().a on the id's a field the stored origin string together with either null
 * or a newly built AppMeasurement.g, depending on whether the stored name is null.
 */
package com.google.android.gms.c;

import com.google.android.gms.measurement.AppMeasurement;

final class iu implements Runnable {
    private id e;
    
    private String a;
    
    private String b;
    
    private String c;
    
    private long d;

    iu(id service, String name, String origin, String value, long timestamp) {
        this.e = service;
        this.a = name;
        this.b = origin;
        this.c = value;
        this.d = timestamp;
    }

    @Override
    public final void run() {
        // A null name takes this path: v().a gets the origin with null, and the value and
        // timestamp are not used.
        if (this.a == null) {
            this.e.a.v().a(this.b, null);
            return;
        }
        // The new object's b, c and d fields receive the value, name and timestamp, so name "x",
        // value "y", timestamp 5 give c="x", b="y", d=5.
        AppMeasurement.g property = new AppMeasurement.g();
        property.b = this.c;
        property.c = this.a;
        property.d = this.d;
        this.e.a.v().a(this.b, property);
    }
}
