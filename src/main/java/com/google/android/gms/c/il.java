/*
 * Callable that calls G() on the a field of its id, then returns the result of q().b on that
 * object, given the fu's a field and the strings b and c.
 */
package com.google.android.gms.c;

import java.util.concurrent.Callable;

final class il implements Callable {
    private id d;
    
    private fu a;
    
    private String b;
    
    private String c;

    il(id service, fu event, String origin, String name) {
        this.d = service;
        this.a = event;
        this.b = origin;
        this.c = name;
    }

    @Override
    public final Object call() {
        this.d.a.G();
        return this.d.a.q().b(this.a.a, this.b, this.c);
    }
}
