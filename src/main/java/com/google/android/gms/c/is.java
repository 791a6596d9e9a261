/*
 * Callable that calls G() on the a field of its id, then returns the result of q().a on that
 * object, given only the fu's a field.
 */
package com.google.android.gms.c;

import java.util.concurrent.Callable;

final class is implements Callable {
    private id b;
    
    private fu a;

    is(id service, fu event) {
        this.b = service;
        this.a = event;
    }

    @Override
    public final Object call() {
        this.b.a.G();
        return this.b.a.q().a(this.a.a);
    }
}
