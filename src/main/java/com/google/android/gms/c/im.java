/*
 * Callable that calls G() on the a field of its id, then returns the result of q().b on that
 * object, given the three stored strings a, b and c in that order.
 */
package com.google.android.gms.c;

import java.util.concurrent.Callable;

final class im implements Callable {
    private id d;
    
    private String a;
    
    private String b;
    
    private String c;

    im(id service, String event, String origin, String name) {
        this.d = service;
        this.a = event;
        this.b = origin;
        this.c = name;
    }

    @Override
    public final Object call() {
        this.d.a.G();
        return this.d.a.q().b(this.a, this.b, this.c);
    }
}
